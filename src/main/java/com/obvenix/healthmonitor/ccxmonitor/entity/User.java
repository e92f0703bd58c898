/*
 * Plain holder for a user's email, id, first and last name, id provider, user_ccx_userid and last
 * login time. The four-argument constructor sets the id, email and names, and the other fields are
 * set only through setters. toJSON, getValue and getDateValue return null for any input, so a User
 * offers no key-based lookups.
 */
package com.obvenix.healthmonitor.ccxmonitor.entity;

import java.util.Calendar;

public class User extends Entity {

    /**
     * The string fields start as "", so a default-constructed user returns empty strings until a
     * setter stores something else, null included.
     */
    private String user_email = "";
    private String user_id = "";
    private String user_firstname = "";
    private String user_lastname = "";
    private String user_id_provider = "";
    private String user_ccx_userid = "";
    /**
     * Stays null until setLastLoginDateTime is called, so callers must handle a user with no
     * recorded login.
     */
    private Calendar lastLoginDateTime = null;

    public User() {

    }

    /**
     * The parameter order is id, email, first name, last name; the setters store each argument as
     * given, null included.
     */
    public User(String ID, String EMAIL, String FIRSTNAME, String LASTNAME) {

        this.setUserEmail(EMAIL);
        this.setUserId(ID);
        this.setUserFirstName(FIRSTNAME);
        this.setUserLastName(LASTNAME);
    }

    public String getUserEmail() {
        return this.user_email;
    }

    public void setUserEmail(String userEmail) {
        this.user_email = userEmail;
    }

    public String getUserId() {
        return this.user_id;
    }

    public void setUserId(String userId) {
        this.user_id = userId;
    }

    public String getUserFirstName() {
        return user_firstname;
    }

    public void setUserFirstName(String userFirstName) {
        this.user_firstname = userFirstName;
    }

    public String getUserLastName() {
        return this.user_lastname;
    }

    public void setUserLastName(String userLastName) {
        this.user_lastname = userLastName;
    }

    public String getUserIdProvider() {
        return this.user_id_provider;
    }

    public void setUserIdProvider(String userProviderId) {
        this.user_id_provider = userProviderId;
    }

    public String getUserCcxUserid() {
        return this.user_ccx_userid;
    }

    public void setUserCcxUserid(String userCcxUserId) {
        this.user_ccx_userid = userCcxUserId;
    }

    public Calendar getLastLoginDateTime() {
        return this.lastLoginDateTime;
    }

    public void setLastLoginDateTime(Calendar lastLoginDateTime) {
        this.lastLoginDateTime = lastLoginDateTime;
    }


    @Override
    public String toJSON() {
        // Returns null rather than an empty string, unlike ListViewRowEntity.toJSON.
        return null;
    }

    @Override
    public String getValue(String key) {
        return null;
    }

    @Override
    public Calendar getDateValue(String key) {
        return null;
    }
}
