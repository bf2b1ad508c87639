/*
 * Record for one leaderboard row, holding a numeric score and its display text.
 */
package com.dralato.sdk;

public class BGLeaderboardEntry {
    public String userId;
    public String username;
    public double score;
    public String scoreText;

    public String description()
    {
        return "BGLeaderboardEntry (" + username + " : " + scoreText + ")";
    }
}
