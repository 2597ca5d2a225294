/*
 * Holds one side-menu entry: an icon name, display text, a value, a function kind and a selected
 * flag. The four-argument constructor derives the function kind from the value. A value starting
 * with "http:" or "https:" becomes external or internal depending on the browser flag, and any
 * other value becomes native. An entry whose text is "home" starts selected.
 */
package com.galtelio.jonasapp;

public class SideMenuItem {

	/*
	 *	Static Vars 
	 *
	 */
	public static final String MENU_ITEM_FUNCTION_NATIVE = "native";
	public static final String MENU_ITEM_FUNCTION_INTERNAL = "internal";
	public static final String MENU_ITEM_FUNCTION_EXTERNAL = "external";

	public static final String MENU_ITEM_NATIVE_FUNCTION_NOTIFICATION = "notification";
	public static final String MENU_ITEM_NATIVE_FUNCTION_NOTIFICATIONS = "notifications";
	public static final String MENU_ITEM_NATIVE_FUNCTION_SETTINGS = "settings";
	public static final String MENU_ITEM_NATIVE_FUNCTION_LOGIN = "login";
	public static final String MENU_ITEM_NATIVE_FUNCTION_LOGOUT = "logout";
	public static final String MENU_ITEM_NATIVE_FUNCTION_MEMBERCARD = "member barcode";
	public static final String MENU_ITEM_NATIVE_FUNCTION_REPORTAPROBLEM = "report a problem";

	/*
	 * Instance Var's
	 *
	 */
	private String 	_icon;
	private String 	_text;
	private String 	_value;
	private String 	_function;
	private boolean _isSelected;	

	/**
	 * Empty Created
	 */
	public SideMenuItem() { 
		_icon = "";
		_text = "";
		_value = "";
		_function = "";
		_isSelected = false;
	}
	
	/**
	 * SideMenuItem Created
	 * @param icon
	 * @param text
	 * @param value
	 * @param isExternalBrowser
	 */
	public SideMenuItem(String icon, String text, String value, boolean isExternalBrowser) {

		_icon = icon;
		_text = text;
		_value = value;

		String compareValue = value.toLowerCase().trim();
		boolean isWebURL = compareValue.startsWith("http:") || compareValue.startsWith("https:") ;
			
		if (isWebURL) {
			if(isExternalBrowser){
				_function = MENU_ITEM_FUNCTION_EXTERNAL;
			}
			else {
				_function = MENU_ITEM_FUNCTION_INTERNAL;
			}
		}
		else {
			_function = MENU_ITEM_FUNCTION_NATIVE;
		}

		// The text is lowercased but not trimmed, so "HOME" is selected while " Home " is not.
		if(text.toLowerCase().equals("home"))
			_isSelected = true;
		else
			_isSelected = false;
	}

	/*
	 * Getters & Setters
	 *
	 */
	public String getIcon() {
		return _icon;
	}
	
	public String getText() {
		return _text;
	}
	
	public String getValue() {
		return _value;
	}
	
	public String getFunction() {
		return _function;
	}
	
	public boolean getIsSelected() {
		return _isSelected;
	}
	
	public void setIcon(String value) {
		_icon = value;
	}
	
	public void setText(String value) {
		_text = value;
	}
	
	/**
	 * Changing the value does not re-derive _function; callers must keep the two consistent
	 * themselves.
	 */
	public void setValue(String value) {
		_value = value;
	}
	
	public void setFunction(String value) {
		_function = value;
	}
	
	public void setIsSelected(boolean value) {
		_isSelected = value;
	}
}
