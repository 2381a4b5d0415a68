package com.teltabex.stepgrid;

public final class BuildConfig
{
	public final static boolean DEBUG = false;
}
