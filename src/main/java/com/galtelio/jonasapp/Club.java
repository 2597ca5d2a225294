/*
 * Carries one club's company ID, domain, name, country and state. The fields are filled either
 * with empty defaults or from a JSON object under the JSON_KEY_ names. ClubListArrayAdapter
 * filters clubs by name and shows state and country beneath each one.
 */
package com.galtelio.jonasapp;

import org.json.JSONObject;

public class Club {

	private Integer _companyID;
	private String  _domain;
	private String  _name;
	private String  _country;
	private String  _state;

	/**
	 * Key names the JSON constructor reads; they must match the field names in the incoming JSON.
	 */
	public final static String JSON_KEY_COMPANY_ID = "id";
	public final static String JSON_KEY_DOMAIN     = "domain";
	public final static String JSON_KEY_NAME       = "name";
	public final static String JSON_KEY_COUNTRY    = "country";
	public final static String JSON_KEY_STATE      = "state";



	public Club() {

		_companyID		    = 0;

		_domain 			= "";
		_name				= "";
		_country			= "";
		_state				= "";
	}

	public Club(JSONObject jsonObject) {

		// With null JSON every field stays null, unlike the no-argument constructor, which uses 0
		// and empty strings.
		if (jsonObject == null) {
			return;
		}

		// When a key is absent, optInt yields 0 and optString yields an empty string, so missing
		// keys do not leave nulls.
		_companyID		   = jsonObject.optInt(JSON_KEY_COMPANY_ID);

		_domain 		   = jsonObject.optString(JSON_KEY_DOMAIN);
		_name 			   = jsonObject.optString(JSON_KEY_NAME);
		_country		   = jsonObject.optString(JSON_KEY_COUNTRY);
		_state		       = jsonObject.optString(JSON_KEY_STATE);
	}

	public Integer getCompanyID() {
		return this._companyID;
	}

	public String getDomain() {
		return this._domain;
	}

	public String getName() {
		return this._name;
	}

	public String getCountry() {return this._country;}

	public String getState() {return this._state;}


	// Setter Methods

	public void setCompanyID(Integer companyID) {
		this._companyID = companyID;
	}

	public void setDomain(String domain) {
		this._domain = domain;
	}

	public void setName(String name) {
		this._name = name;
	}

	public void setCountry(String country) {this._country = country;}

	public void setState(String state) {this._state = state;}

}
