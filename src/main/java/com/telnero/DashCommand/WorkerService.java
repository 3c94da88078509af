/*
 * A started service in which each start spawns a thread that prepares a looper and installs a new
 * WorkerHandler on MainActivity's global instance, so that handler's messages run on this thread.
 * Binding returns null, and START_STICKY asks the system to restart the service if it is killed.
 */
package com.telnero.DashCommand;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

public class WorkerService extends Service 
{
	private WorkerThread workerThread = null;
	
    @Override
    public IBinder onBind(Intent intent) 
    {
        return null;
    }
 
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) 
    {
        workerThread = new WorkerThread();
        workerThread.start();
        return START_STICKY;
    }    
 
    @Override
    public void onDestroy() 
    {
    }
        
    private class WorkerThread extends Thread 
    {
        @Override
        public void run() 
        {
        	
        	// Without a MainActivity instance, the thread ends with no looper and workerHandler
        	// stays unset.
        	if (MainActivity.globalMainActivity == null)
        	{
        		return;
        	}
            Looper.prepare();
            MainActivity.globalMainActivity.workerHandler = MainActivity.globalMainActivity.new WorkerHandler();
            Looper.loop();
        }
    }
}
