/*
 * Part of the replacement server (see ReplacementServer): the puzzle game's leaderboard. Each
 * game over sends its score, which is stored for the car wash and ranked among the scores stored
 * there.
 */
package com.zenvemex.AllPaws.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;

class GameArea extends Area {

    GameArea(ReplacementServer server) {
        super(server);
    }

    /**
     * Stores the score and answers its rank among the location's scores (1: the best), the total
     * of the player's scores there (a player without e-mail address: this game alone) and the
     * best score of the day there.
     */
    @ReplacementServer.Route("/ws/mobile/getleaderboardrank.php")
    public JSONObject getLeaderboardRank(ReplacementServer.Call call) throws Exception {
        String appId = call.param("appid");
        String locationId = call.param("locationid");
        String email = call.param("email");
        JSONObject location = find(data().getJSONArray("locations"), "locationId", locationId);
        if (location == null || !location.getString("appId").equals(appId)) {
            throw new ReplacementServer.Refusal(404, "Unknown location " + locationId);
        }
        if (!call.param("score").matches("\\d{1,9}")) {
            throw new ReplacementServer.Refusal(400, "Invalid score " + call.param("score"));
        }
        int score = Integer.parseInt(call.param("score"));
        String today = LocalDate.now().toString();
        JSONArray scores = list("puzzleScores");
        scores.put(new JSONObject().put("appId", appId).put("locationId", locationId).put("email", email)
                .put("score", score).put("date", today));
        int rank = 1;
        int totalScore = email.isEmpty() ? score : 0;
        int dailyHighScore = 0;
        for (int i = 0; i < scores.length(); i++) {
            JSONObject stored = scores.getJSONObject(i);
            if (!stored.getString("locationId").equals(locationId)) {
                continue;
            }
            int storedScore = stored.getInt("score");
            if (storedScore > score) {
                rank++;
            }
            if (!email.isEmpty() && stored.getString("email").equalsIgnoreCase(email)) {
                totalScore += storedScore;
            }
            if (stored.getString("date").equals(today)) {
                dailyHighScore = Math.max(dailyHighScore, storedScore);
            }
        }
        return ok().put("rank", rank).put("totalScore", totalScore).put("dailyHighScore", dailyHighScore);
    }

}
