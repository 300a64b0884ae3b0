/*
 * Plain data holder with no checks in any getter or setter. One route is the empty constructor
 * followed by setters for the account fields. The other is the five-argument constructor, which
 * fills only the picture credit fields and leaves name, email, avatar URL, token and country null.
 */
package com.welnora.findthedifference.data;

/**
 * Mutable profile holder. Fields are null or 0 until set. score has a setter but no getter.
 * It also carries a level picture's credits (DisplayHelper.getPictureInfo): author, title, licence
 * name and URL, and the picture's URL.
 */
public class UserProfile {
    String author;
    String title;
    String licenseName;
    String licenseUrl;
    String pictureUrl;
    String avatarUrl;
    String country;
    String email;
    String name;
    int score;
    String token;

    public UserProfile() {
    }

    /**
     * Sets only the credit fields; the account fields can still be filled in afterwards with the
     * setters.
     */
    public UserProfile(String author, String title, String licenseName, String licenseUrl, String pictureUrl) {
        this.author = author;
        this.title = title;
        this.licenseName = licenseName;
        this.licenseUrl = licenseUrl;
        this.pictureUrl = pictureUrl;
    }

    public String getAuthor() {
        return this.author;
    }

    public String getTitle() {
        return this.title;
    }

    public String getLicenseName() {
        return this.licenseName;
    }

    public String getLicenseUrl() {
        return this.licenseUrl;
    }

    public String getPictureUrl() {
        return this.pictureUrl;
    }

    public String getName() {
        return this.name;
    }

    public String getEmail() {
        return this.email;
    }

    public String getAvatarUrl() {
        return this.avatarUrl;
    }

    public String getToken() {
        return this.token;
    }

    public String getCountry() {
        return this.country;
    }

    public void setName(String str) {
        this.name = str;
    }

    public void setScore(int i) {
        this.score = i;
    }

    public void setEmail(String str) {
        this.email = str;
    }

    public void setAvatarUrl(String str) {
        this.avatarUrl = str;
    }

    public void setToken(String str) {
        this.token = str;
    }

    public void setCountry(String str) {
        this.country = str;
    }
}
