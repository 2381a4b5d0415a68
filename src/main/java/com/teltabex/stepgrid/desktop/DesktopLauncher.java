package com.teltabex.stepgrid.desktop;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.teltabex.stepgrid.StepGridGame;

public class DesktopLauncher
{
	public static void main(String[] args)
	{
		Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		config.setTitle("StepGrid");
		// the level files are 1000 by 576 units, so this window shows them whole
		config.setWindowedMode(1000, 576);
		// The constructor runs the game loop on this thread and returns only after the window
		// closes.
		new Lwjgl3Application(new StepGridGame(), config);
	}
}
