package com.telnero.DashCommand;

import android.widget.ListView;

import org.junit.Test;

/** The app's start under Robolectric, its host: builds MainActivity and prints the hub's rows. */
public class StartExample extends AppTest {

	@Test
	public void printHub() {
		start();
		System.out.println(main.getTitle());
		for (String row : rowLabels((ListView)main.findViewById(R.id.settings_list_view)))
			System.out.println("  " + row);
	}
}
