package com.quavaren.wallaby.data;

/**
 * The score of one game of a sports ticker feed. Scores are kept as the feed gives them.
 */
public class SportsScore {

    private final String _sportName;
    private final String _status;
    private final String _awayTeamName;
    private final String _homeTeamName;
    private final String _awayTeamScore;
    private final String _homeTeamScore;
    private final String _gameTime;
    private final String _gameDate;

    /**
     * @param status "pregame" before the game, "final" after it, anything else while it runs
     */
    public SportsScore(String sportName, String status, String awayTeamName, String homeTeamName, String awayTeamScore, String homeTeamScore, String gameTime, String gameDate) {
        _sportName = sportName;
        _status = status;
        _awayTeamName = awayTeamName;
        _homeTeamName = homeTeamName;
        _awayTeamScore = awayTeamScore;
        _homeTeamScore = homeTeamScore;
        _gameTime = gameTime;
        _gameDate = gameDate;
    }

    public String getSportName() {
        return _sportName;
    }

    public boolean isPregame() {
        return "pregame".equalsIgnoreCase(_status);
    }

    public boolean isFinal() {
        return "final".equalsIgnoreCase(_status);
    }

    public String getAwayTeamName() {
        return _awayTeamName;
    }

    public String getHomeTeamName() {
        return _homeTeamName;
    }

    public String getAwayTeamScore() {
        return _awayTeamScore;
    }

    public String getHomeTeamScore() {
        return _homeTeamScore;
    }

    /**
     * The start time before the game, else the time played (e.g. "Q3 4:12").
     */
    public String getGameTime() {
        return _gameTime;
    }

    public String getGameDate() {
        return _gameDate;
    }
}
