package com.valtavel.raad.elkurdi;

import android.support.v7.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * What the row-menu tests share: a web server on localhost, the screen as the app starts it, and
 * the row's context menu.
 */
abstract class RowMenuTestBase
{
	AppHost host;
	HttpServer server;
	ActivityController<Audio626793> controller;
	Audio626793 screen;

	void start(HttpHandler handler) throws IOException
	{
		serve(handler);
		host = new AppHost();
		open();
	}

	void serve(HttpHandler handler) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", handler);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	void open()
	{
		controller = Robolectric.buildActivity(Audio626793.class).setup();
		screen = controller.get();
		host.settle();
	}

	@After
	public void stop()
	{
		server.stop(0);
	}

	String url(String path)
	{
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	/**
	 * Runs the app until done, the network and the services' threads included.
	 */
	void await(BooleanSupplier done)
	{
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end)
			host.settleUntil(done);
	}

	AudioItem track(int row, String uri)
	{
		AudioItem track = ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(row);
		track.uri = uri;
		return track;
	}

	/**
	 * Picks the entry of group from the row's context menu, as the screen offers it.
	 */
	boolean choose(int group, int row)
	{
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		screen.onCreateItemContextMenu(menu, row);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getGroupId() == group)
				return screen.onContextItemSelected(menu.getItem(i));
		return false;
	}

	/**
	 * Picks an entry that the menu does not offer.
	 */
	boolean pick(int group, int row)
	{
		return screen.onContextItemSelected(new ContextMenuBuilder(screen).add(group, row, 0, ""));
	}
}
