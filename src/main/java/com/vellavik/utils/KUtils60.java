package com.vellavik.utils;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * Shows a yes/no form over the running MIDlet, then either opens the download address or ends the
 * MIDlet, depending on the command chosen.
 */
public class KUtils60 implements CommandListener{
	public static String URL = "http://203.0.113.1/freetry/javazhongzhuan/download.jsp";
	public static String FORMTITLE2					= "衰仔弹力球游戏演示版";
	public static String FORMTEXT2					= "是否下载游戏的完整版？";
	public static String BTNOK						= "确定";
	public static String BTNEXIT					= "退出";
	/**
	 * Any value other than 7 makes gotoURL add the OK command first instead.
	 */
	public static byte TYPE						    = 7;		//7: back command is added before the OK command
	static Form form;	
	static MIDlet owner;
	static Display display;
	static Command cmdOK = new Command("", Command.OK, 0);;
	static Command cmdBack = new Command("", Command.BACK, 1);
	
	private static KUtils60 instance = null;
	public KUtils60() {
	}
	
	/**
	 * Commands are matched by reference against the ones gotoURL last built, so a command from an
	 * earlier form never matches. OK asks the platform to open URL and then ends the MIDlet, while
	 * the back command just ends it.
	 */
	public void commandAction(Command cmd, Displayable dsp) {
		if (cmd == cmdOK) {
			try{
				owner.platformRequest(URL);
				owner.notifyDestroyed();
			}
			catch (Exception e) {
			}
			owner.notifyDestroyed();
		}
		else if (cmd == cmdBack){
			owner.notifyDestroyed();
		}
	}
	
	/**
	 * One shared listener is created lazily on first use and reused for every later form.
	 */
	private static KUtils60 getInstance(){
		if(instance == null){
			instance = new KUtils60();
		}
		return instance;
	}
	
	/**
	 * Must run before commandAction, since it sets owner and the two commands that the listener
	 * compares against.
	 */
	public static void gotoURL(MIDlet midlet){
		try{
			String title               = FORMTITLE2;
			String text               = FORMTEXT2;
			owner = midlet;
			// The download address is a setting: the suite's Download-URL attribute replaces the default.
			if (midlet.getAppProperty("Download-URL") != null)
				URL = midlet.getAppProperty("Download-URL");
			display = Display.getDisplay(midlet);
			form = null;
			form = new Form(title);
			form.append(text);
			
			// Fresh commands carry the button labels, unlike the empty-labelled placeholders.
			cmdOK = null;
			cmdBack = null;
			// Both branches build the same commands and differ only in the order they are added to
			// the form.
			if(TYPE == 7){
				cmdOK = new Command(BTNOK, Command.OK, 0);
				cmdBack = new Command(BTNEXIT, Command.BACK, 1);
				form.addCommand(cmdBack);
				form.addCommand(cmdOK);
			}
			else{
				cmdOK = new Command(BTNOK, Command.OK, 0);
				cmdBack = new Command(BTNEXIT, Command.BACK, 1);
				form.addCommand(cmdOK);
				form.addCommand(cmdBack);
			}
			form.setCommandListener(getInstance());
			// The form replaces whatever the MIDlet was showing.
			display.setCurrent(form);
		}
		catch (Exception e) {
		}
	}
}
