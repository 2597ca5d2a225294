/*
 * Holds one report's location, description, mapping ID, photo and email recipients, keeping the
 * semicolon-separated email string and its split array in step.
 */
package com.galtelio.jonasapp;

import android.graphics.Bitmap;

public class Mapping311 {
    private String _location;
    private String _emailAddressesString;
    private String[] _emailAddressesArray;
    private Integer _mappingId;
    private String _description;
    private Bitmap _photo;

    /**
     * Defaults are empty strings, ID 0, and a null photo and email array.
     */
    public Mapping311() {
        _location = "";
        _emailAddressesString = "";
        _emailAddressesArray = null;
        _mappingId = 0;
        _description = "";
        _photo = null;
    }

    public Mapping311(String location, String emailAddressesString, Integer mappingId, String description, Bitmap photo) {
        _location = location;
        // Goes through the setter so the email array is derived from the string.
        setEmailAddressesString(emailAddressesString);
        _mappingId = mappingId;
        _description = description;
        _photo = photo;
    }

    public String getLocation() {
        return _location;
    }

    public String getEmailAddressessString() {
        return _emailAddressesString;
    }

    public String[] getEmailAddressessArray() {
        return _emailAddressesArray;
    }

    public Integer getMappingId() {
        return _mappingId;
    }

    public String getDescription() {
        return _description;
    }

    public Bitmap getPhoto() {
        return _photo;
    }

    public void setLocation(String location) {
        _location = location;
    }

    /**
     * Rebuilds the array from the string. For example, "a;b" gives ["a", "b"], and "a;" gives
     * ["a"] because split drops trailing empty entries. Null or "" gives a null array, not an
     * empty one.
     */
    public void setEmailAddressesString(String emailAddressesString) {
        _emailAddressesString = emailAddressesString;
        _emailAddressesArray = null;
        if ((_emailAddressesString != null) && (_emailAddressesString.length() > 0)) {
            _emailAddressesArray = _emailAddressesString.split(";");
        }
    }

    public void setMappingId(Integer mappingId) {
        _mappingId = mappingId;
    }

    public void setDescription(String description) {
        _description = description;
    }

    public void setPhoto(Bitmap photo) {
        _photo = photo;
    }
}
