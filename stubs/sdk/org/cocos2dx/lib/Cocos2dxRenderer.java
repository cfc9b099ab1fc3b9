// Stand-in for the Cocos2d-x engine's renderer: the GL renderer's name, set when GL starts.
package org.cocos2dx.lib;

public class Cocos2dxRenderer {
	public static String glRenderString = "";
}
