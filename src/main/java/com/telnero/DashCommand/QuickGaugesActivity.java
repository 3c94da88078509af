/*
 * Hosts a set of gauge pages that the user swipes between in a PageScrollView, drawn over a
 * background image, with a hidden navbar, an edit-mode toolbar, option dialogs, page import/export
 * and a menu whose pixels come from native code. Pages live in m_quickGaugesViews in the same
 * order as in m_scrollView, and m_currentPage indexes both, so most actions go through
 * getCurrentQuickGaugesView. Native work goes through MainActivity.JniCall or is scheduled onto
 * the render thread. renderGauges and onShouldRenderMenu post MESSAGE_INVALIDATE to a handler
 * built on the UI thread in onCreate, and that handler invalidates the views. mutex1 guards the
 * menu pixel buffer shared by the native fill and MenuView.onDraw.
 */
package com.telnero.DashCommand;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import com.telnero.QuickGaugeView;

/**
 * Serves as the listener for every page view, for the page scroller and for the toolbar buttons,
 * so callbacks from all three land in this one object.
 */
public class QuickGaugesActivity extends PPE_Activity implements QuickGaugesView.QuickGaugesConnector, PageScrollView.PageScrollListener, View.OnClickListener
{
	//ID_BUTTON options are for Buttons that will be added to the toolbar
	final static int ID_BUTTON_EDIT = 100;
	final static int ID_BUTTON_DONE = 101;
	final static int ID_BUTTON_ADD = 102;
	final static int ID_BUTTON_OPTIONS = 103;
	//ID_OPTION options are for ListView (dialog) options
	final static int ID_OPTION_REMOVE_GAUGE = 1;
	final static int ID_OPTION_EDIT_GAUGE = 2;
	final static int ID_OPTION_MOVE_GAUGE = 3;
	final static int ID_OPTION_ADD_PAGE = 4;
	final static int ID_OPTION_REMOVE_PAGE = 5;
	final static int ID_OPTION_EXPORT_PAGE = 6;
	final static int ID_OPTION_IMPORT_PAGE = 7;
	final static int ID_OPTION_BACKGROUND = 8;
	final static int ID_OPTION_BACKGROUND_DEFAULT = 9;
	final static int ID_OPTION_BACKGROUND_CHOOSE = 10;
	final static int ID_OPTION_COPY_GAUGE = 11;
	
	/**
	 * Chooses both the dialog title and the action (import or overwrite-checked export) in
	 * importExportQuickGaugesPage.
	 */
	final static int GAUGES_EXPORT = 1;
	final static int GAUGES_IMPORT = 2;
	
	/**
	 * Locks m_MenuPixels, m_paintWidth and m_paintHeight, so onShouldRenderMenu cannot reallocate
	 * or fill the buffer while MenuView.onDraw reads it. It is static, so every instance of the
	 * activity shares this one lock.
	 */
	private static Object mutex1 = new Object();
	
	/**
	 * Code of the message that renderGauges and onShouldRenderMenu post to m_handler, which
	 * MenuHandler answers by invalidating the views.
	 */
	public static int MESSAGE_INVALIDATE = 1;
	
	/**
	 * Read once in onCreate. When it is true, m_fpsText exists and MenuHandler rewrites it on
	 * every invalidate.
	 */
	static boolean shouldShowFps;
	
	private ImageButton loggingButton;
	
	/**
	 * Total lifetime of the page-dot indicator. It stays opaque for the first half and fades to
	 * transparent over the second half.
	 */
	final int MILLISECONDS_PAGE_NUMBER_VIEW = 1000;
	
	RelativeLayout m_rootLayout = null;
	ImageView m_backgroundImg = null;
	TextView m_fpsText = null;
	
	/**
	 * Running FPS counters, touched only by MenuHandler and only when shouldShowFps is set.
	 */
	int Frames = 0;
	long StartTime = 0;
	float FramesPerSecond = 0;
	
	/**
	 * One view per page. Entries are only appended or removed together with the matching item in
	 * m_scrollView, so an index here is also a page index there.
	 */
	ArrayList<QuickGaugesView> m_quickGaugesViews = new ArrayList<QuickGaugesView>();
	
    /**
     * Index of the visible page. It is changed only by ViewSwitched and removeQuickGaugePage, and
     * it must stay within m_quickGaugesViews for getCurrentQuickGaugesView to work.
     */
    private int m_currentPage = 0;
    
    MenuView m_menuView = null;
    PageScrollView m_scrollView = null;
    LinearLayout m_pageNumberView = null;
    LinearLayout m_navbar = null; //Top toolbar
    LinearLayout m_toolbar = null;//Bottom toolbar
    
	/**
	 * Set when a full re-render is requested while another activity is in front. onResume checks
	 * it and requests the render again.
	 */
	boolean m_shouldRenderAllGauges = false;
    QuickGaugesActivityHandler m_activityHandler = null;
    AlertDialog m_optionsDialog = null;
    AlertDialog m_backgroundDialog = null;
    /**
     * Kept across the round trip to the editor activity, so onActivityResult knows whether a
     * cancelled edit should delete a freshly added gauge.
     */
    boolean m_isEditingNewGauge = false;
    /**
     * Edit-mode flag flipped only by toggleEditing. While it is set, the navbar is not shown on
     * tap and requests to show playback controls are ignored.
     */
    boolean m_isEditing;
    /**
     * True from ViewSwitchBegan until ViewSwitched. While it is set, renderGauges drops partial
     * renders of the current page but still performs full renders.
     */
    private boolean m_isSwitchingView;
    /**
     * Dimensions of the current m_MenuPixels buffer. The initial -1 never matches a real view
     * size, so the first menu render always allocates.
     */
    private int m_paintWidth = -1;
	private int m_paintHeight = -1;
	
	/**
	 * The running fade timer, or null. showPageNumberView cancels it before starting a new one, so
	 * only one fade runs at a time.
	 */
	private CountDownTimer m_pageNumberTimer = null;
	
	MenuHandler m_handler = null;
	
	/**
	 * ARGB buffer of m_paintWidth times m_paintHeight ints, filled by native code in
	 * onShouldRenderMenu and drawn by MenuView.onDraw.
	 */
	private int[] m_MenuPixels = null;
	
	PlaybackControls m_playbackControls = null;
 
    /**
     * Builds the whole view tree in code. m_rootLayout must exist before addNavbar and addToolbar
     * run, because both add themselves to it. Children added later draw on top, so the order of
     * addView calls sets the stacking, and bringToFront is used elsewhere to raise the toolbars.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // The title view lookup can fail on some configurations. Any exception here is swallowed
        // and the layout build goes on.
        try {
        	//Attempt to hide the ActionBar title bar.
	        View actionBar = (View)findViewById(android.R.id.title).getParent();
	        actionBar.setVisibility(View.GONE);
        } catch(Exception f){
        	//do nothing.
        }
        
        	m_menuView = createMenuView();
            m_scrollView = createScrollView();
            m_pageNumberView = createPageNumberView();
            
            m_rootLayout = new RelativeLayout(this);
    		RelativeLayout.LayoutParams layoutParams =
    				new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    		m_rootLayout.setLayoutParams(layoutParams);
    		
    		m_backgroundImg = new ImageView(this);
			m_backgroundImg.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			m_backgroundImg.setScaleType(ScaleType.FIT_XY);
			m_rootLayout.addView(m_backgroundImg);
			
			// An empty stored name selects the packaged default drawable, and any other value is
			// treated as a content URI by setBackgroundImage.
			setBackgroundImage((String) MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_GET_BACKGROUND_FILENAME, null));
			
			m_navbar = addNavbar();
			addToolbarButton(m_navbar, ID_BUTTON_EDIT, "Edit");
			m_navbar.setVisibility(View.GONE);
			
			m_toolbar = addToolbar();
			addToolbarButton(m_toolbar, ID_BUTTON_OPTIONS, "Options");
			addToolbarButton(m_toolbar, ID_BUTTON_ADD, "Add Gauge");
			addToolbarButton(m_toolbar, ID_BUTTON_DONE, "Done");
			m_toolbar.setVisibility(View.GONE);
			
			// The native loader receives this activity. If it leaves the page list empty, one
			// blank page is added so that index 0 exists for getCurrentQuickGaugesView.
			MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_LOAD_FROM_SETTINGS, new Object[]{this});
			
			if (m_quickGaugesViews.size() == 0)
				addQuickGaugePage(false);
			
			// Scroll view, menu and page dots go above the background and both toolbars, so the
			// toolbars are later raised with bringToFront when shown.
			m_rootLayout.addView(m_scrollView);
			m_rootLayout.addView(m_menuView);
			m_rootLayout.addView(m_pageNumberView);
			m_menuView.setVisibility(View.INVISIBLE);
			
			// The listener removes itself after its first call, so it reacts only to the first
			// layout after creation.
			if(android.os.Build.VERSION.SDK_INT>=11)
				m_rootLayout.addOnLayoutChangeListener(new RootLayoutOnChangeListener());
			
			m_playbackControls = new PlaybackControls(this);
			RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
			m_playbackControls.setLayoutParams(p);
			
			m_rootLayout.addView(m_playbackControls);
			
			// When FPS display is on, a red counter is overlaid at the top-left of the root
			// layout, and MenuHandler updates its text.
			shouldShowFps = (Boolean)MainActivity.JniCall(JniCallObject.METHOD_SHOULD_SHOW_FPS, null);
			if(shouldShowFps)
			{
				m_fpsText = new TextView(this);
				m_fpsText.setText("20");
				m_fpsText.setTextColor(Color.RED);
				m_rootLayout.addView(m_fpsText);
			}
			
			// The left button finishes the activity, and the right button toggles data logging and
			// shows the state through its icon.
			if(MainActivity.USE_HAMBURGER_BUTTON)
			{
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
				menuButton = new ImageButton(this);
				menuButton.setImageResource(R.drawable.hamburger_icon);
				menuButton.setLayoutParams(params);
				menuButton.setBackgroundColor(Color.TRANSPARENT);
				menuButton.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v)
					{
						finish();
						
					}});
				m_rootLayout.addView(menuButton);
				
				RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
				params2.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
				params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
				loggingButton = new ImageButton(this);
				loggingButton.setImageResource(R.drawable.data_logging_icon_white);
				loggingButton.setLayoutParams(params2);
				loggingButton.setBackgroundColor(Color.TRANSPARENT);
				loggingButton.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v)
						{
							toggleLoggingState();
							
						}});
				m_rootLayout.addView(loggingButton);
			}
			
	        if (getSupportActionBar() != null)
	        	getSupportActionBar().hide();
	        
			setContentView(m_rootLayout);
			
			// Both handlers are built here on the UI thread with the no-argument Handler
			// constructor, so the messages they receive are handled on the main looper.
			m_activityHandler = new QuickGaugesActivityHandler();
			
			m_handler = new MenuHandler();
			
			// Sets the logging icon to match the state current at creation. This does nothing when
			// the hamburger buttons were not created.
			updateLoggingButton();
    }
    
    
    private ImageButton menuButton;
    
    
    /**
     * Flips between logging states 2 and 1. A current state of 2 becomes 1, and any other value,
     * including 1, becomes 2. The icon is refreshed after either change.
     */
    public void toggleLoggingState() {
    	
    	{
    		if (MainActivity.Logging_GetLoggingState() == 2)
    		{
    			MainActivity.Logging_SetLoggingState(1);
    			updateLoggingButton();
    		}
    		else
    		{
    			MainActivity.Logging_SetLoggingState(2);
    			updateLoggingButton();
        	}	
    	}
    	
    }
    
    /**
     * The icon is red only for logging state 2 and white for every other state. loggingButton is
     * null when USE_HAMBURGER_BUTTON is false, and then nothing happens.
     */
    public void updateLoggingButton() {
    	
    	if (loggingButton != null)
    	{
    		if (MainActivity.Logging_GetLoggingState() == 2)
    			loggingButton.setImageResource(R.drawable.data_logging_icon_red);
    		else
    			loggingButton.setImageResource(R.drawable.data_logging_icon_white);
    	}
    	
    }
    
    //In API 11 and above, layout changes (such as rotation) are handled with onLayoutChangeListener.
		private class RootLayoutOnChangeListener implements View.OnLayoutChangeListener
		{
	
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
			{
				// Redraws every page at its new size, then jumps to the natively stored page when
				// that index exists and differs from the one shown. For example, a stored page 3
				// with only 2 pages is ignored.
				QuickGaugesActivity.this.requestRenderAllGauges();
				//Snap to the saved page once the layout has changed.
					Integer currentView = (Integer)MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_GET_CURRENT_PAGE, null);
					if (currentView < m_quickGaugesViews.size())
					{
						if (currentView != m_currentPage)
						{
							m_scrollView.setCurrentFeature(currentView);
						}
					}
				v.removeOnLayoutChangeListener(this);
			}
			
		}
			
    /**
     * Carries the toggle-edit request from editModeCallback to the looper it was created on, so
     * toggleEditing runs there rather than inside the caller.
     */
    private class QuickGaugesActivityHandler extends Handler
    {
    	public static final int ACTION_TOGGLE_EDIT = 1;
    	
    	@Override
		public void handleMessage(Message msg){
    		if (msg.what == ACTION_TOGGLE_EDIT)
    		{
    			toggleEditing();
    		}
    	}
    }
    
    /**
     * Returns whether an image was applied, and onActivityResult stores a chosen URI only on
     * success. An empty string loads one of two packaged drawables, picked by a native label-type
     * check, and an OutOfMemoryError is logged and yields false. Any other string is decoded from
     * its URI, downsampled toward the display size. A null bitmap returns false and leaves the
     * previous image in place.
     */
    private boolean setBackgroundImage(String uriString)
    {
    	if (uriString.equals(""))
    	{
    		try {
    			Bitmap backgroundImage;
    			if ((Integer)(MainActivity.JniCall(JniCallObject.METHOD_PRIVATELABEL_GET_LABEL_TYPE, null)) == 3)
    				backgroundImage = BitmapFactory.decodeResource(getResources() , R.drawable.background_gauges_dashlink);
    			else
    				backgroundImage = BitmapFactory.decodeResource(getResources() , R.drawable.background_gauges);
    			BitmapDrawable backgroundImageDrawable = new BitmapDrawable(getResources(), backgroundImage);
    			backgroundImageDrawable.setTileModeXY(TileMode.REPEAT, TileMode.REPEAT);
    			m_backgroundImg.setImageDrawable(backgroundImageDrawable);
    			return true;
    		} catch (OutOfMemoryError e) {
    			MainActivity.JniCall(JniCallObject.METHOD_LOG_INFO_STRING, new Object[]{"Error loading gauges background image: " + e.getMessage()});
    			return false;
    		}
    	}
    	else
    	{
    		// The display size serves as the target for downsampling, so a very large photo is not
    		// decoded at full resolution.
    		Display display = getWindowManager().getDefaultDisplay();
    		Bitmap backgroundImage = getScaledBitmapFromUri(Uri.parse(uriString), display.getWidth(), display.getHeight());
    		if (backgroundImage == null)
    			return false;
    		
			BitmapDrawable backgroundImageDrawable = new BitmapDrawable(getResources(), backgroundImage);
			backgroundImageDrawable.setTileModeXY(TileMode.REPEAT, TileMode.REPEAT);
			m_backgroundImg.setImageDrawable(backgroundImageDrawable);
    		return true;
    	}
    }
    
    /**
     * Replays a full render that was deferred while the activity was hidden. Playback controls are
     * shown only in logging states 3 and 4. The PID list of the current page is sent again, since
     * another screen may have replaced it.
     */
    @Override
    public void onResume()
    {
    	super.onResume();
    	
		if(m_shouldRenderAllGauges)
		{
			requestRenderAllGauges();
		}
		
		//Make sure we have the playback controls if needed
		Integer eType = (Integer)MainActivity.JniCall(JniCallObject.METHOD_DATALOGGING_GET_LOGGING_STATE,null);
		if(eType != 3 && eType != 4)
			hidePlaybackControls();
		else
			showPlaybackControls();
		
		//Send the PID list of the current page
		setPidList();
		
		MainActivity.globalMainActivity.HideBusyIndicator();
		
        updateLoggingButton();
    }
    
    @Override
    public void onPause()
    {
    	super.onPause();
    	// Gauge handles are released only when the activity is finishing. A pause caused by the
    	// editor activity or the image picker keeps the pages intact for onActivityResult.
    	if(isFinishing())
    	{
	    	for(int i=0; i<m_quickGaugesViews.size(); i++)
	    	{
	    		m_quickGaugesViews.get(i).destroyAllGaugeHandles();
	    	}
    	}
    }
    
	/**
	 * Builds the top bar, which starts hidden in onCreate and is shown for five seconds by
	 * onSingleTapUp. m_rootLayout must already exist.
	 */
	private LinearLayout addNavbar() {
		LinearLayout toolbar = new LinearLayout(this);
		RelativeLayout.LayoutParams toolbarParams =
				new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		toolbarParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		toolbar.setLayoutParams(toolbarParams);
		toolbar.setBackgroundColor(Color.GRAY);
		toolbar.setPadding(5, 5, 5, 5);
		m_rootLayout.addView(toolbar);
		return toolbar;
	}
    
	/**
	 * Builds the bottom edit toolbar, which is shown and hidden by showToolbar as edit mode
	 * toggles.
	 */
	private LinearLayout addToolbar() {
		LinearLayout toolbar = new LinearLayout(this);
		RelativeLayout.LayoutParams toolbarParams =
				new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		toolbarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		toolbar.setLayoutParams(toolbarParams);
		toolbar.setBackgroundColor(Color.GRAY);
		toolbar.setPadding(5, 5, 5, 5);
		m_rootLayout.addView(toolbar);
		return toolbar;
	}
	
	/**
	 * Weight 1 with MATCH_PARENT gives every button in the bar an equal share of the width. The id
	 * set here is what onClick switches on.
	 */
	private void addToolbarButton(LinearLayout toolbar, int id, String title) {
		Button button = new Button(this);
		LinearLayout.LayoutParams buttonParams = 
				new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
		button.setLayoutParams(buttonParams);
		button.setText(title);
		button.setOnClickListener(this);
		button.setId(id);
		toolbar.addView(button);
	}
    
	/**
	 * bringToFront is needed because the scroll view was added after the toolbar and would
	 * otherwise cover it.
	 */
	private void showToolbar(boolean shouldShow) {
		if (shouldShow) {
			m_toolbar.setVisibility(View.VISIBLE);
			m_toolbar.bringToFront();
		} else {
			m_toolbar.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Posts rather than calling toggleEditing directly, so the toggle runs later on the handler's
	 * looper.
	 */
	public void editModeCallback() {
		m_activityHandler.sendEmptyMessage(QuickGaugesActivityHandler.ACTION_TOGGLE_EDIT);
	}
	
	@Override
	public void showPlaybackProgress(int currentFrame, int totalFrames)	{
		m_playbackControls.showPlaybackProgress(currentFrame, totalFrames);	
	}
	
	@Override
	public void hidePlaybackControls() {
		m_playbackControls.hide();
	}
	
	/**
	 * While editing, the request is ignored, so the controls never appear over the edit toolbar.
	 */
	@Override
	public void showPlaybackControls() {
		if (!m_isEditing)
			m_playbackControls.show();
	}
	
	@Override
	public void togglePlaybackControls() {
		if (!m_isEditing)
			m_playbackControls.toggleShow();
	}
	
	@Override
	public void loggingStateChanged(int new_state) {
		m_playbackControls.loggingStateChanged(new_state);
		updateLoggingButton();
	}
	
	@Override
	public void onBackPressed() {
		// In edit mode, back first leaves editing, which also saves all pages. Only a second
		// press, outside edit mode, finishes the activity.
		if (getCurrentQuickGaugesView().getEditing()) {
			toggleEditing();
		} else {
			finish();
		}
	}
	
	/**
	 * Builds the page-level options list. "Remove Current Page" is offered only when more than one
	 * page exists, which keeps removeQuickGaugePage from emptying the list. Clicks go to
	 * OptionsItemClickHandler, which closes this dialog.
	 */
	public void optionsButtonPressed() {
		ListView optionsList = new ListView(this);
		PListAdapter pListAdapter = new PListAdapter(this);
		
		QuickGaugesView currentView = getCurrentQuickGaugesView();
		
		//Add Page
		pListAdapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL, "Add Page"), ID_OPTION_ADD_PAGE);
		//Remove page
		if (m_quickGaugesViews.size() > 1) {
			pListAdapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL, "Remove Current Page"), ID_OPTION_REMOVE_PAGE);
		}
		//Export current page.
		pListAdapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL, "Export Page"), ID_OPTION_EXPORT_PAGE);
		//Import page
		pListAdapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL, "Import Page"), ID_OPTION_IMPORT_PAGE);
		//Set Background
		pListAdapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL, "Set Background"), ID_OPTION_BACKGROUND);
		pListAdapter.Colorize = false;
		
		optionsList.setAdapter(pListAdapter);
		optionsList.setOnItemClickListener(new OptionsItemClickHandler());
		
		m_optionsDialog = new AlertDialog.Builder(this)
        .setView(optionsList)
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog,
					int which) {
				//do nothing.
			}})
        .create();
		m_optionsDialog.show();

		m_optionsDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false); // get the OK button, and disable it
	}
	
	/**
	 * Offered only when a custom background is already stored, and lets the user either reset it
	 * or pick another.
	 */
	public void backgroundButtonPressed() {
		ListView optionsList = new ListView(this);
		PListAdapter pListAdapter = new PListAdapter(this);
		
		pListAdapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL, "Reset To Default"), ID_OPTION_BACKGROUND_DEFAULT);//reset
		pListAdapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL, "Choose Background"), ID_OPTION_BACKGROUND_CHOOSE);//choose
		pListAdapter.Colorize = false;
		
		optionsList.setAdapter(pListAdapter);
		optionsList.setOnItemClickListener(new BackgroundItemClickHandler());
		
		m_backgroundDialog = new AlertDialog.Builder(this)
        .setView(optionsList)
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog,
					int which) {
				dialog.dismiss();
			}})
        .create();
		m_backgroundDialog.show();

		m_backgroundDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false); // get the OK button, and disable it
	}
	
	
	
    /**
     * Handles both background choices, then hides the dialog and drops the reference. Reset clears
     * the stored filename before loading the default image. Choose starts the image picker, whose
     * result arrives in onActivityResult with request code 10.
     */
    private class BackgroundItemClickHandler implements AdapterView.OnItemClickListener
    {
    	@Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    	{
    		switch ((int)id) {
    		case ID_OPTION_BACKGROUND_DEFAULT:
    			MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_SET_BACKGROUND_FILENAME, new Object[]{""});
    			setBackgroundImage("");//parameter is uri
				break;
    		case ID_OPTION_BACKGROUND_CHOOSE:
    			new photoThread().start();//thread that has the picture stuff in it.
    			break;
    		}
    		
    		m_backgroundDialog.hide();
    		m_backgroundDialog = null;
    	}
    }
	
	/**
	 * Shown only when a gauge is selected on the current page. Cancel clears that selection, so
	 * the next tap starts fresh.
	 */
	@Override
	public void displayGaugeOptions()
    {
		ListView optionsList = new ListView(this);
		PListAdapter pListAdapter = new PListAdapter(this);
		
		QuickGaugesView currentView = getCurrentQuickGaugesView();
		if (currentView.getSelectedGauge() == null)
			return;
		
		pListAdapter.Colorize = false;
		pListAdapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL, "Edit gauge"), ID_OPTION_EDIT_GAUGE);
		pListAdapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL, "Move gauge"), ID_OPTION_MOVE_GAUGE);
		pListAdapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL, "Remove gauge"), ID_OPTION_REMOVE_GAUGE);
		pListAdapter.addItemWithId(new PListItem(PListAdapter.ITEM_TYPE_LABEL, "Copy gauge"), ID_OPTION_COPY_GAUGE);
		
		optionsList.setAdapter(pListAdapter);
		optionsList.setOnItemClickListener(new OptionsItemClickHandler());
		
		m_optionsDialog = new AlertDialog.Builder(this)
        .setView(optionsList)
        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog,
					int which) {
				//Make sure to clear the selected gauge
				getCurrentQuickGaugesView().clearSelectedGauge();
			}})
        .create();
		m_optionsDialog.show();
		m_optionsDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false); // get the OK button, and disable it
    }
    
    /**
     * Undoes gaugeMoveBegin by showing the toolbar again and re-enabling page scrolling.
     */
    @Override
    public void gaugeMoveFinished() {
    	m_toolbar.setVisibility(View.VISIBLE);
		m_scrollView.setEnableScrolling(true);
    }
    
    /**
     * Puts the selected gauge into drag mode, and hides the toolbar and locks page swiping for the
     * duration. onActivityResult also calls this right after a new gauge is confirmed, so a new
     * gauge is placed at once.
     */
    @Override
    public void gaugeMoveBegin() {
    	QuickGaugesView currentView = getCurrentQuickGaugesView();
    	QuickGaugeView quickGaugeView = currentView.getSelectedGauge();
		if (quickGaugeView == null || currentView == null)
			return;
		
		getCurrentQuickGaugesView().beginMoveGauge(quickGaugeView);
		m_toolbar.setVisibility(View.GONE);
		m_scrollView.setEnableScrolling(false);
    }
    
    /**
     * Shared by the page-options and gauge-options dialogs. After any choice it hides whichever
     * dialog m_optionsDialog currently holds and clears the field.
     */
    private class OptionsItemClickHandler implements AdapterView.OnItemClickListener {
	    	@Override
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    		
	    		switch ((int)id)
	    		{
	    		case ID_OPTION_REMOVE_GAUGE:
	    			showWarningRemoveGauge();
	    			break;
	    		case ID_OPTION_EDIT_GAUGE:
	    	        launchEditGauge(false);
	    			break;
	    		case ID_OPTION_MOVE_GAUGE:
	    			gaugeMoveBegin();
	    			break;
	    		case ID_OPTION_REMOVE_PAGE:
	    			showWarningRemovePage();
	    			break;
	    		case ID_OPTION_ADD_PAGE:
	    			addQuickGaugePage(true);
	    			break;
	    		case ID_OPTION_EXPORT_PAGE:
	    			importExportQuickGaugesPage(GAUGES_EXPORT);
	    			break;
	    		case ID_OPTION_IMPORT_PAGE:
	    			importExportQuickGaugesPage(GAUGES_IMPORT);
	    			break;
	    		case ID_OPTION_BACKGROUND:
	    			String uri = (String) MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_GET_BACKGROUND_FILENAME, null);
	    			// With no stored background, the picker opens directly. Otherwise the
	    			// reset-or-choose dialog comes first.
	    			if (uri.equalsIgnoreCase("")) {
	    				new photoThread().start();//no background image. Trying choose one right away.
	    			} else {
	    				backgroundButtonPressed();//already has a background image. Further options there.
	    			}
	    			break;
	    		case ID_OPTION_COPY_GAUGE:
	    			getCurrentQuickGaugesView().duplicateSelectedGauge();
	    			break;
	    		}
	    		
	    		m_optionsDialog.hide();
	    		m_optionsDialog = null;
	        }
	    }
    
    //XML file import/export
    private void importExportQuickGaugesPage(int mode) {
    	
    	final int textMode = mode;
    	AlertDialog.Builder builder = new AlertDialog.Builder(QuickGaugesActivity.this);
    	if (mode == GAUGES_IMPORT) builder.setTitle("Import Page");
    	else builder.setTitle("Export Page");
    	builder.setMessage("Filename:");
    	LayoutInflater li = getLayoutInflater();
		View promptsView = li.inflate(R.layout.dialog_input_view, null);
		
    	final EditText input = promptsView.findViewById(R.id.edittext);
		input.setText(MainActivity.GetConfigDirPath() + "/" + "gauges.xml");
		builder.setView(promptsView);
		
    	builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
    	public void onClick(DialogInterface dialog, int whichButton) {
    		String filename = input.getText().toString();
    		if (textMode == GAUGES_IMPORT) {
    			importQuickGaugesPage(filename);
    		} else {
    			exportCheckFileExists(filename);
    		}
    	  }
    	});

    	builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    		  public void onClick(DialogInterface dialog, int whichButton) {
    		    // Canceled.
    		  }
    		});
    	
    	builder.show();
    }
    
    private void exportQuickGaugesPage(String filename) {
    	// The current page is wrapped in a one-element array, because the native export takes an
    	// array of pages.
    	QuickGaugesView[] currentPage = {getCurrentQuickGaugesView()};
    	MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_EXPORT_PAGE, new Object[]{filename, currentPage});
    	return;
    }
    
    /**
     * If the file already exists, the export runs only after the user confirms the overwrite.
     */
    private void exportCheckFileExists(final String filename) {
    	File f = new File(filename);
    	if(f.exists()) {
    		new AlertDialog.Builder(this)
            .setTitle("Warning")
            .setMessage(filename + " exists. Do you want to overwrite this file?")
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					//do nothing.
				}})
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog,
				int which) {
				exportQuickGaugesPage(filename);
			}})
			.show();
    	} else {
    		exportQuickGaugesPage(filename);
    	}
    }
    
    private void importQuickGaugesPage(String filename) {
    	// The native import receives this activity. The scroll then targets the last index, so if
    	// the import added no page, the previous last page is shown.
    	MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_IMPORT_PAGE, new Object[]{filename, this});
		m_scrollView.setCurrentFeature(m_quickGaugesViews.size() - 1);// new index of last item.
    }
    
    /**
     * The selection is read again when the user confirms, so the gauge removed is whichever one is
     * selected at that moment.
     */
    public void showWarningRemoveGauge()
    {
    	QuickGaugesView currentView = getCurrentQuickGaugesView();
		if (currentView.getSelectedGauge() == null || currentView == null)
			return;
		
		new AlertDialog.Builder(this)
        .setTitle("Remove Gauge")
        .setMessage("Do you want to remove this gauge?")
        .setNegativeButton(R.string.cancel, null)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog,
					int which) {
				QuickGaugesView currentView = getCurrentQuickGaugesView();
				currentView.removeGauge(currentView.getSelectedGauge(), true);
			}})
        .show();
    	
    }
    
    public void showWarningRemovePage()
    {
    	new AlertDialog.Builder(this)
        .setTitle("Warning")
        .setMessage("You are about to delete this entire page")
        .setNegativeButton(R.string.cancel, null)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog,
					int which) {
				removeQuickGaugePage();
			}})
        .show();
    }
	
    /**
     * Opens the editor with request code 2, passing the gauge handle, its relative size, its width
     * and whether it is new. m_isEditingNewGauge keeps the new flag for use in onActivityResult.
     */
    @Override
    public void launchEditGauge(boolean isNewGauge)
    {
		QuickGaugesView currentView = getCurrentQuickGaugesView();
		QuickGaugeView quickGaugeView = currentView.getSelectedGauge();
		if (quickGaugeView == null || currentView == null)
			return;
		
		m_isEditingNewGauge = isNewGauge;
		
		Intent intent = new Intent(this, QuickGaugesEditorActivity.class);
		intent.putExtra("gaugeHandle", quickGaugeView.getQuickObjectHandle());
		intent.putExtra("gaugeRelativeSize", quickGaugeView.getRelativeSize());
        intent.putExtra("gaugeSize", quickGaugeView.getSizeWidth());
		intent.putExtra("isNewGauge", isNewGauge);
		startActivityForResult(intent, 2);
	}
    
    /**
     * Direction 0 means moving to the previous page and 1 to the next, and any other value returns
     * false. For example, with 3 pages and index 2, direction 1 checks whether 3 is less than 3
     * and returns false.
     */
    @Override
	public boolean checkCanScroll(int scrollDirection) {
		
		//check current index and number of features and see if it is possible to scroll in this direction.
		//direction==0 means that we are scrolling to the left, specified by user dragging to the right. At index zero we can't do this.
		if (scrollDirection == 0) {
			if (m_currentPage != 0)
				return true;
		} else if (scrollDirection == 1) {
			if (m_currentPage+1 < m_quickGaugesViews.size())
				return true;
		}
		return false;
	}
    
	/**
	 * Moves a dragged gauge to the neighbouring page in the same direction scheme as
	 * checkCanScroll. The gauge is recentred at 0.5,0.5, removed from this page with false as the
	 * second argument, handed to the destination page, and then that page is scrolled into view.
	 * At either edge, nothing happens.
	 */
	@Override
	public void scrollGauge(int direction, QuickGaugeView quickGaugeView) {
		QuickGaugesView currentView = getCurrentQuickGaugesView();
		//check current index and number of features and see if it is possible to scroll in this direction.
		//direction==0 means that we are scrolling to the left, specified by user dragging to the right. At index zero we can't do this.
		int destPageIndex = -1;
		if (direction == 0) {
			if (m_currentPage != 0)
				destPageIndex = m_currentPage - 1;
		} else if (direction == 1) {
			if (m_currentPage+1 < m_quickGaugesViews.size())
				destPageIndex = m_currentPage + 1;
		}
		
		if (destPageIndex != -1) {
			QuickGaugesView destView = m_quickGaugesViews.get(destPageIndex);
			quickGaugeView.setCenter(0.5, 0.5);
			currentView.removeGauge(quickGaugeView, false);
			destView.transferGauge(quickGaugeView);
			m_scrollView.setCurrentFeature(destPageIndex);
		}
	}
	
	/**
	 * Returns the handle of the native copy and requests a full re-render so the copy appears.
	 */
	@Override
	public int copyGauge(int gaugeHandle) {
		Integer returnValue = (Integer)MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_COPY_GAUGE, new Object[]{gaugeHandle});
		requestRenderAllGauges();
		return returnValue;
	}
    
	/**
	 * Leaving edit mode saves every page to settings through the native layer, so edits survive
	 * only once editing is toggled off.
	 */
	private void toggleEditing() {
		m_isEditing = !m_isEditing;
		showToolbar(m_isEditing);
		
		QuickGaugesView currentView = getCurrentQuickGaugesView();
		
		if (!m_isEditing) {
			currentView.setEditing(false);
			MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_SAVE_TO_SETTINGS, new Object[]{m_quickGaugesViews.toArray()});
		} else {
			currentView.setEditing(true);
		}
		m_rootLayout.invalidate();
	}

	/**
	 * Throws if m_currentPage is outside the list. onCreate always adds a first page, and removal
	 * is offered only with two or more pages.
	 */
	QuickGaugesView getCurrentQuickGaugesView() {
		return m_quickGaugesViews.get(m_currentPage);
	}

	/**
	 * The page gets this activity as its listener and starts out of edit mode. It is appended to
	 * both the list and the scroller, keeping their indices matched.
	 */
	public QuickGaugesView addQuickGaugePage(boolean scrollToNewView) {
		QuickGaugesView view = new QuickGaugesView(this);
		view.setListener(this);
		view.setEditing(false);
		m_quickGaugesViews.add(view);
		m_scrollView.addFeatureItem(view, scrollToNewView);
		return view;
	}
	
	/**
	 * Removes the visible page and shows its left neighbour, or for page 0 the page that moves
	 * into index 0. Example: pages A,B,C at index 1 gives A,C, index 0, and removeFeatureItem(1,
	 * 0). At index 0 it gives B,C, index stays 0, and res becomes 1. The new page is set to
	 * editing, because removal is reached from edit mode.
	 */
	void removeQuickGaugePage() {
		QuickGaugesView currView = getCurrentQuickGaugesView();
		m_quickGaugesViews.remove(currView);
		
		int removedPage = m_currentPage;
		int res = removedPage - 1;
		QuickGaugesView newFeature;
		if (removedPage != 0) {
			newFeature = m_quickGaugesViews.get(removedPage - 1);
			m_currentPage--;
		} else {
			newFeature = m_quickGaugesViews.get(0);
			res = 1;
		}
		
		newFeature.setEditing(true);
		m_scrollView.removeFeatureItem(removedPage, res);
	}
	
	/**
	 * Always returns false, so no system menu is shown. This is used as a toggle for the native
	 * menu: when it is hidden it is requested, and otherwise a native toggle is scheduled and the
	 * view is hidden. In edit mode nothing happens.
	 */
	@Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
		//Don't want the menu bar when we're editing.
		if(getCurrentQuickGaugesView().getEditing())
			return false;
		
		if (m_menuView.getVisibility() == View.GONE || m_menuView.getVisibility() == View.INVISIBLE) {
			showOptionsMenu();
		} else {
			MainActivity.globalMainActivity.ScheduleRenderThreadJniCall(JniCallObject.METHOD_TOGGLE_OPTIONS_MENU, null);
			onOptionsMenuHidden();
		}
		return false;
    }
	
	public void renderOptionsMenu()
	{
		
	}
	
	public void showOptionsMenu() {
		
	}
	
	/**
	 * Hides the menu overlay without releasing its pixel buffer.
	 */
	public void onOptionsMenuHidden()
	{
	    m_menuView.setVisibility(View.INVISIBLE);
	    renderOptionsMenu();
	}
	
	private MenuView createMenuView()
	{
		MenuView view = new MenuView(this);
		view.setBackgroundColor(Color.TRANSPARENT);
		view.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		return view;
	}
	
	/**
	 * Creates the page-dot strip, centred at the bottom and 75 pixels above the edge, hidden until
	 * a page indicator is requested.
	 */
	private LinearLayout createPageNumberView()
	{
		LinearLayout view = new LinearLayout(this);
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		p.addRule(RelativeLayout.CENTER_HORIZONTAL);
		p.setMargins(0, 0, 0, 75);
		view.setLayoutParams(p);
		view.setBackgroundColor(Color.TRANSPARENT);
		view.setVisibility(View.GONE);
		return view;
	}
	
	/**
	 * Rebuilds one dot per page, with the dot for pageIndex marked as current, then fades the
	 * strip out. Ticks come every 20 ms. The alpha is 1 until 500 ms remain, then 1 - (500 -
	 * remaining)/500, so with 250 ms left the alpha is 0.5. onFinish hides the strip and clears
	 * the timer.
	 */
	private void showPageNumberView(int pageIndex) {
		
		if (m_pageNumberTimer != null)
			m_pageNumberTimer.cancel();
		
		m_pageNumberView.removeAllViews();
		
		for(int i = 0; i < m_quickGaugesViews.size(); i++)
		{
			ImageView radioButton = new ImageView(this);
			radioButton.setLayoutParams(new RelativeLayout.LayoutParams(20, 20));
			radioButton.setPadding(5, 0, 5, 0);
			if (pageIndex == i)
				radioButton.setImageResource(R.drawable.page_current);
			else
				radioButton.setImageResource(R.drawable.page_noncurrent);
				
			m_pageNumberView.addView(radioButton);
		}
		m_pageNumberView.setVisibility(View.VISIBLE);
		
		m_pageNumberView.bringToFront();
		
		if(android.os.Build.VERSION.SDK_INT>=11)
			m_pageNumberView.setAlpha(1.f);
		m_pageNumberTimer = new CountDownTimer(MILLISECONDS_PAGE_NUMBER_VIEW, 20) {
			public void onTick(long millisUntilFinished)
			{
				if(android.os.Build.VERSION.SDK_INT>=11)
				{
					//Fade out during the second half
					if (millisUntilFinished < (MILLISECONDS_PAGE_NUMBER_VIEW/2))
		                m_pageNumberView.setAlpha(1.f - ((float)(MILLISECONDS_PAGE_NUMBER_VIEW/2) - (float)millisUntilFinished)/((float)(MILLISECONDS_PAGE_NUMBER_VIEW/2)));
					m_pageNumberView.requestLayout();
				}
			}

			public void onFinish()
			{
            	hidePageNumberView();
            	m_pageNumberTimer = null;
            }
		};
		m_pageNumberTimer.start();
	}
	
	private void hidePageNumberView() {
		m_pageNumberView.setVisibility(View.GONE);
	}
	
	/**
	 * Horizontal scrollbar off, and the scroller reports swipes and page changes back through this
	 * activity.
	 */
	private PageScrollView createScrollView()
	{
		PageScrollView scrollView = new PageScrollView(this);
		scrollView.setHorizontalScrollBarEnabled(false);
		scrollView.setPageScrollListener(this);
		return scrollView;
	}
	
	/**
	 * A null vars renders every page with null. Any other array renders only the current page, and
	 * that case is skipped while a page switch is in progress. In every case that does not return
	 * early, an invalidate is posted to the UI thread afterwards.
	 */
	public void renderGauges(int[] vars)
	{
		boolean shouldDoAllGauges = vars == null;
		
		if(m_isSwitchingView && !shouldDoAllGauges)
			return;
		
		if(shouldDoAllGauges)
		{
			for(int i=0; i<m_quickGaugesViews.size(); i++)
			{	
				m_quickGaugesViews.get(i).render(null);
			}
		}
		else
		{
			getCurrentQuickGaugesView().render(vars);
		}
		
		m_handler.sendEmptyMessage(MESSAGE_INVALIDATE);
    }
	
	public void onShouldRenderMenu()
	{
		
		// Nothing is rendered until the view has been laid out with a non-zero size.
		if (m_menuView.getWidth() == 0 || m_menuView.getHeight() == 0)
		return;

		synchronized(mutex1)
		{
			// The buffer is reallocated only when it is missing or the view size changed. For
			// example, 800x480 needs 384000 ints. On OutOfMemoryError the buffer is nulled, the
			// error is logged and shown in a dialog, and the native render is skipped.
			if (m_MenuPixels == null || m_paintWidth != m_menuView.getWidth() || m_paintHeight != m_menuView.getHeight())
			{
				m_paintWidth = m_menuView.getWidth();
				m_paintHeight = m_menuView.getHeight();
				try {
					m_MenuPixels = new int[m_paintWidth * m_paintHeight];
				} catch(OutOfMemoryError e) {
	    	    				m_MenuPixels = null;
	    	    				MainActivity.JniCall(JniCallObject.METHOD_LOG_INFO_STRING, new Object[]{"Error rendering menu in gauges (" + m_paintWidth + ")(" + m_paintHeight + "): " + e.getMessage()});
	    	    				
	    	    				//Show exception dialog
	    	    				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.currentActivity);
	    	    		    	builder.setMessage("Out of memory.").setPositiveButton("OK", null).setTitle("Error!").setCancelable(true).show();
	    	    				return;
				}
			}
			// Native code fills the buffer while the lock is held, so onDraw never sees a
			// half-written or resized buffer.
			MainActivity.JniCall(JniCallObject.METHOD_RENDER_QUICKGAUGE_MENU, new Object[]{m_MenuPixels, m_paintWidth, m_paintHeight});
		}
		MainActivity.globalMainActivity.HideBusyIndicator();
		
		m_handler.sendEmptyMessage(MESSAGE_INVALIDATE);
    }
	
	/**
	 * Transparent overlay that shows the native menu pixels and forwards every touch to the render
	 * thread.
	 */
	private class MenuView extends View
	{
		private OnTouchListener touchListener = new OnTouchListener() {
	        public boolean onTouch(View v, MotionEvent e) {
	        	// Each message carries the view width and height and the integer touch position.
	        	// Up, down and move become codes 0, 1 and 2. Every event, including the ones not
	        	// forwarded, is consumed.
	        	int w = MenuView.this.getWidth();
	            int h = MenuView.this.getHeight();
	            int x = (int) e.getX();
	            int y = (int) e.getY();
	            
	            MainActivity.HandlerMessageObject msgObject = MainActivity.globalMainActivity.new HandlerMessageObject();
	            msgObject.arg1 = w;
	            msgObject.arg2 = h;
	            msgObject.arg3 = x;
	            msgObject.arg4 = y;
	            int action = e.getAction();
	            switch(action)
	            {
	            case MotionEvent.ACTION_UP:
	            	MainActivity.globalMainActivity.SendMessageToRenderThread(0, msgObject);
	                break;
	            case MotionEvent.ACTION_DOWN:
	            	MainActivity.globalMainActivity.SendMessageToRenderThread(1, msgObject);
	                break;
	            case MotionEvent.ACTION_MOVE:
	            	MainActivity.globalMainActivity.SendMessageToRenderThread(2, msgObject);
	                break;
	            }
	            
	            return true;
	        }
	        };
		
		public MenuView(Context context)
		{
			super(context);
			setOnTouchListener(touchListener);
		}
		
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh)
		{
			// Notifies the render thread of a resize only while the menu is visible.
			if(getVisibility() ==  View.VISIBLE)
    			MainActivity.globalMainActivity.SendMessageToRenderThread(9, null);
		}
	
		@Override
		protected void onDraw(Canvas canvas)
		{
			synchronized(mutex1)
			{
				// Draws the buffer only when native code reports the menu displayed and the buffer
				// width matches the view width. Otherwise the canvas is cleared to transparent, so
				// a buffer from before a resize is not drawn.
				Boolean shouldDraw = (Boolean)MainActivity.JniCall(JniCallObject.METHOD_IS_OPTIONS_MENU_DISPLAYED, null);
				if(m_MenuPixels != null && shouldDraw && m_paintWidth == getWidth())
					canvas.drawBitmap(m_MenuPixels, 0, m_paintWidth, 0, 0, m_paintWidth, m_paintHeight, true, null);
				else
					canvas.drawARGB(0, 0, 0, 0); //Clear it
			}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
    {
       // Each page is told to adjust, all pages are re-rendered, the menu is re-laid out even if
       // hidden, and the scroller snaps back to the current page at its new width.
       super.onConfigurationChanged(newConfig);
       
       for(int i=0; i<m_quickGaugesViews.size(); i++)
       {
       	m_quickGaugesViews.get(i).onConfigurationChanged();
       }
       
     //We're going to invalidate all the views so that they resize.
       requestRenderAllGauges();
       //Request a layout event so that the menu bar resizes (if it isn't visible, it won't get on a layout pass).
       m_menuView.requestLayout();
       
       m_scrollView.snapToFeature(m_currentPage);
    }
	
	private void requestRenderAllGauges()
	{
		// When this activity is not current, only the flag is set, for onResume to act on.
		// Otherwise message 10 with a null object goes to the render thread, which requests every
		// gauge.
		if(!MainActivity.IsCurrentClass("QuickGaugesActivity"))
		{
			m_shouldRenderAllGauges = true;
		}
		else
		{
			//Pass null as the array list. That will cause all gauges to be redrawn.
    		MainActivity.HandlerMessageObject msgObject = MainActivity.globalMainActivity.new HandlerMessageObject();
            msgObject.o1 = null;
            MainActivity.globalMainActivity.SendMessageToRenderThread(10, msgObject);
		}
	}

    /**
     * Opens the system image picker with request code 10. If no app handles the request, an error
     * dialog is posted to the UI thread.
     */
    private class photoThread extends Thread
    {
		@Override
        public void run()
		{
			try
			{
			    startActivityForResult(new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 10);
			}
			catch(ActivityNotFoundException e)
			{
				// dialogs have to be shown on the UI thread
				runOnUiThread(new Runnable() {
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.currentActivity);
						builder.setMessage("Unable to find an app to choose an image. Is the Gallery app installed?").setPositiveButton("OK", null).setTitle("Error!").setCancelable(true).show();
					}
				});
			}
		}
    }
    
    /**
     * Decodes in two passes: bounds only, then pixels with a sample size from integer division.
     * For example, 4000x3000 against 1280x800 gives max(3000/800, 4000/1280) = 3, while 640x480
     * gives 0, which is clamped to 1. Returns null when the URI cannot be opened or the decode
     * fails.
     */
    private Bitmap getScaledBitmapFromUri(Uri uri, int minWidth, int minHeight) {
    	AssetFileDescriptor assetFileDescriptor = null;
    	try {
	    	assetFileDescriptor = getContentResolver().openAssetFileDescriptor(uri, "r");
	    } catch (FileNotFoundException e) {
	            e.printStackTrace();
	            return null;
	    }
    	 // First decode with inJustDecodeBounds=true to check dimensions
	     final BitmapFactory.Options options = new BitmapFactory.Options();
	     options.inJustDecodeBounds = true;
	     BitmapFactory.decodeFileDescriptor(assetFileDescriptor.getFileDescriptor(), null, options);
	
	     // Calculate inSampleSize
	     options.inSampleSize = Math.max(options.outHeight / minHeight, options.outWidth / minWidth);
	     //Never sample above full resolution.
	     if(options.inSampleSize < 1)
	    	options.inSampleSize = 1;
	     // Decode bitmap with inSampleSize set
	     options.inJustDecodeBounds = false;
	     
	     Bitmap bitmap = BitmapFactory.decodeFileDescriptor(assetFileDescriptor.getFileDescriptor(), null, options);
	     try {
	    	 assetFileDescriptor.close();
	     } catch (IOException e) {
	    	 e.printStackTrace();
	     }
	     if (bitmap == null)
	    	 return null;
	     return bitmap;
    }
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {

	    super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
	    
	    // Request code 2 comes from launchEditGauge, and 10 comes from photoThread.
	    switch(requestCode) {
	    case 2: //Gauge editing
	    	QuickGaugesView currentView = getCurrentQuickGaugesView();
	    	// On OK, a width of 0 or a missing relative size leaves that property unchanged, and
	    	// the PID list is resent because the gauge may show different data. A new gauge goes
	    	// straight into move mode, and an edited one is deselected.
	    	if(resultCode == RESULT_OK)
			{
	    		String gaugeRelativeSize = imageReturnedIntent.getStringExtra("gaugeRelativeSize");
		    	double gaugeSize = imageReturnedIntent.getDoubleExtra("gaugeSize",0);
		        boolean isNewGauge = imageReturnedIntent.getBooleanExtra("isNewGauge",false);
		        QuickGaugeView quickGaugeView = currentView.getSelectedGauge();
		        if (quickGaugeView != null) {
			        if (gaugeSize != 0)
			        	quickGaugeView.setSizeWidth(gaugeSize);
			        if (gaugeRelativeSize != null)
			        	quickGaugeView.setRelativeSize(gaugeRelativeSize);
			        setPidList();
			        if (isNewGauge) {
			        	gaugeMoveBegin();
			        } else {
			        	currentView.clearSelectedGauge();
			        }
		        }
		        requestRenderAllGauges();
			} else if (m_isEditingNewGauge) {
				// A result other than RESULT_OK removes a new gauge that is still selected. An
				// existing gauge is left as it was.
				QuickGaugeView quickGaugeView = currentView.getSelectedGauge();
				if (quickGaugeView != null) {
					currentView.removeGauge(quickGaugeView, true);
		    	}
			}
	    	break;
        case 10:
            // The URI is saved natively only when setBackgroundImage applied it. Otherwise the old
            // image stays and an error dialog is shown.
            if (resultCode == RESULT_OK) {
                Uri uri = imageReturnedIntent.getData();
                String uriString = uri.toString();
                
                if (setBackgroundImage(uriString)) {
                	MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_SET_BACKGROUND_FILENAME, new Object[]{uriString});
                } else { //unsuccessful!
                	AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.currentActivity);
        	    	builder.setMessage("Unable to select image as background.").setPositiveButton("OK", null).setTitle("Error!").setCancelable(true).show();
                }
            }
            break;
        }
	}
	
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		Integer eType = (Integer)MainActivity.JniCall(JniCallObject.METHOD_DATALOGGING_GET_LOGGING_STATE, null);
		// Outside logging states 3 and 4, a tap shows the navbar for 5000 ms, but only if it is
		// hidden and editing is off. In those two states the tap toggles the playback controls
		// instead. The tap is always consumed.
		if(eType != 3 && eType != 4) {
			if (m_navbar.getVisibility() == View.GONE && !m_isEditing) {
				m_navbar.setVisibility(View.VISIBLE);
				m_navbar.bringToFront();
				m_rootLayout.postDelayed(hideNavbar, 5000);// 5 second delay
			}
		} else {
			togglePlaybackControls();
		}
		return true;
	}
	
	/**
	 * Posted with a delay by onSingleTapUp to hide the navbar again.
	 */
	private Runnable hideNavbar = new Runnable() {
		
		@Override
		public void run() {
			m_navbar.setVisibility(View.GONE);
		}
		
	};
	
	@Override
	public void onLongPress(MotionEvent e) {
		
		// The long-press menu request is ignored while the current page is being edited.
		if (!getCurrentQuickGaugesView().getEditing()) {
			showOptionsMenu();
		}
	}

	@Override
	public void showViewIndicator(int pageIndex) {
		showPageNumberView(pageIndex);
	}
	
	@Override
	public void ViewSwitchBegan()
	{
		m_isSwitchingView = true;
	}
	
	@Override
	public void ViewSwitched(int newCurrentPage)
	{
		// The switching flag clears even when the page did not change, so partial renders resume
		// either way.
		m_isSwitchingView = false;
		if(newCurrentPage == m_currentPage)
			return;
		
		// Edit mode moves from the old page to the new one. The PID list follows the new page, and
		// the index is stored natively.
		if (m_isEditing) {
			getCurrentQuickGaugesView().setEditing(false);
		}
		m_currentPage = newCurrentPage;
		if (m_isEditing) {
			getCurrentQuickGaugesView().setEditing(true);
	    }
		setPidList();
		
		MainActivity.JniCall(JniCallObject.METHOD_QUICKGAUGE_SAVE_CURRENT_PAGE, new Object[]{newCurrentPage});
	}
	
	/**
	 * Runs on the UI thread. It invalidates every page and the menu for each MESSAGE_INVALIDATE.
	 * FPS is frames divided by elapsed seconds once more than 1000 ms have passed: for example, 45
	 * frames over 1500 ms gives 30.
	 */
	private class MenuHandler extends Handler
    {
        @Override
		public void handleMessage(Message msg)
        {
        	if (msg.what == MESSAGE_INVALIDATE)
        	{	
        		for(int i=0; i<m_quickGaugesViews.size(); i++)
	    		{	
	    			m_quickGaugesViews.get(i).invalidateGauges();
	    		}
	    		m_menuView.invalidate();
	    		
	    		if(shouldShowFps)
	         	{
		         	if(Frames==0)
		         		StartTime = System.currentTimeMillis(); // current time
		         	
		         	Frames++;
		         	long NowTime = System.currentTimeMillis();
		         	if((NowTime - StartTime) > 1000)
		         	{
		         		FramesPerSecond = (float)Frames / ((float)(NowTime-StartTime) / 1000.0f);
		         		Frames=0;
		         		StartTime = NowTime;
		         	}
		         	m_fpsText.setText("FPS: " + (long)Math.round(FramesPerSecond));
	         	}
        	}
        }
    }
	
	/**
	 * Scheduled on the render thread, and called whenever the current page or its gauges change,
	 * so the PID list sent always belongs to the visible page.
	 */
	private void setPidList() { // Send the PIDs of the current page to the render thread
		MainActivity.globalMainActivity.ScheduleRenderThreadJniCall(JniCallObject.METHOD_QUICKGAUGE_SET_PID_LIST, new Object[]{getCurrentQuickGaugesView()});
	}

	/**
	 * Done goes through editModeCallback, so leaving edit mode is posted through the handler. Edit
	 * also hides the navbar before entering edit mode.
	 */
	@Override
	public void onClick(View v) {
		//On click handlers for our toolbar
		switch (v.getId()) {
			case ID_BUTTON_ADD:
				getCurrentQuickGaugesView().addGauge();
				break;
			case ID_BUTTON_EDIT:
				m_navbar.setVisibility(View.GONE);
				toggleEditing();
				break;
			case ID_BUTTON_DONE:
				editModeCallback();
				break;
			case ID_BUTTON_OPTIONS:
				optionsButtonPressed();
				break;
		}
	}
}
