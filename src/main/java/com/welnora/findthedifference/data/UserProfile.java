package com.welnora.findthedifference.data;

/**
 * Mutable profile holder. Fields are null or 0 until set. score has a setter but no getter.
 */
public class UserProfile {
    String avatarUrl;
    String country;
    String email;
    String name;
    int score;
    String token;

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
