/*
 * Leaderboard of entries that createWithId builds from a JSON array, copying each item's nested
 * user info and score fields into a BGLeaderboardEntry.
 */
package com.dralato.sdk;

import com.dralato.sdk.json.JSONArray;
import com.dralato.sdk.json.JSONObject;

import java.util.ArrayList;

public class BGLeaderboard
{
    public String leaderboardId;
    public ArrayList<BGLeaderboardEntry> entries = new ArrayList<BGLeaderboardEntry>();

    public String description()
    {
        return "BGLeaderboard (" + entries.size() + ")";
    }

    /**
     * Each array index adds exactly one entry, in array order, so three items give three entries
     * and description() reports 3.
     */
    static BGLeaderboard createWithId(String leaderboardId, JSONArray items)
    {
        BGLeaderboard retval = new BGLeaderboard();
        retval.leaderboardId = leaderboardId;
        ArrayList<BGLeaderboardEntry> entries;
        entries = new ArrayList<BGLeaderboardEntry>();
        retval.entries = entries;
        for (int i = 0; i < items.length(); i++)
        {
            JSONObject jsonItem = items.getJSONObjectOrEmpty(i);
            BGLeaderboardEntry item = new BGLeaderboardEntry();
            entries.add(item);
            JSONObject userInfo = jsonItem.getJSONObjectOrEmpty("basic_user_info");
            item.username = userInfo.getString("username");
            item.userId = userInfo.getString("user_id");
            item.score = jsonItem.getDouble("score");
            item.scoreText = jsonItem.getString("score_text");
        }
        return retval;
    }
}
