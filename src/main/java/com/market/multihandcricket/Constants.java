/*
 * Defines package-private string constants, sorted into four static nested holder classes:
 * StringKeys, ErrorKeys, ActionKeys and SocketTags. The class has no methods and no mutable state,
 * so other code reads these fields directly as Constants.Group.NAME. Each field is a static final
 * String set from a literal, which makes it a compile-time constant. Java inlines such constants
 * into the classes that use them, so after changing a value, every class that refers to it must be
 * recompiled.
 */
package com.market.multihandcricket;

/**
 * Without a public modifier, only code in the same package can see these constants.
 */
class Constants {

    /**
     * The field name does not always match its value: DESCRIPTION holds "desc" and
     * SINGLE_PLAYER_USERNAME holds "player". Any comparison against incoming text must therefore
     * use the value, not the field name.
     */
    static final class StringKeys {

        static final String INFO = "info";
        static final String STATUS = "status";
        static final String ERROR = "error";
        static final String DESCRIPTION = "desc";
        static final String NOTIFICATIONS = "notifications";
        static final String HOST = "host";

        static final String HEADS = "heads";
        static final String TAILS = "tails";
        static final String NUMBER_SELECTED = "numberSelected";
        static final String CURRENT_BATTING_TEAM = "currentBattingTeam";
        static final String WINNER = "winner";
        static final String DRAW = "draw";
        static final String NONE = "none";
        static final String BUG = "bug";

        static final String TITLE = "title";
        static final String GAME_DETAILS = "gameDetails";
        static final String MATCH_DETAILS = "matchDetails";

        static final String BOT_DATA = "botData";
        static final String FINISHER = "finisher";
        static final String LINEUP = "lineup";
        static final String CHOICE = "choice";
        static final String BATSMAN_NUM = "batsmanNum";
        static final String BOWLER_NUM = "bowlerNum";
        static final String INNING_CHANGE = "inningChange";
        static final String OVER_FINISHED = "overFinished";
        static final String GAME_OVER = "gameOver";

        static final String GAME_ID = "gameID";
        static final String AUTH_TOKEN = "authToken";
        static final String USERNAME = "username";
        static final String OTHER_USERNAME = "otherUsername";
        static final String FULL_NAME = "fullName";
        static final String NEW_FULL_NAME = "newFullName";
        static final String PASSWORD = "password";
        static final String PASSWORD_HASH = "passwordHash";
        /**
         * This value equals PLAYER's value, "player". Both come from the same interned literal, so
         * they are equal under equals() and also under ==. Code that receives "player" cannot tell
         * which of the two constants was meant.
         */
        static final String SINGLE_PLAYER_USERNAME = "player";
        /**
         * This differs from SINGLE_PLAYER_USERNAME only in its capital first letter. String.equals
         * is case-sensitive, so "Player" and "player" do not match.
         */
        static final String SINGLE_PLAYER_FULL_NAME = "Player";

        static final String TEAM_A = "teamA";
        static final String TEAM_B = "teamB";
        static final String TEAM = "team";
        static final String LABEL = "label";
        static final String PLAYER = "player";
        static final String PLAYERS = "players";
        static final String CAPTAINS = "captains";
        static final String BOWLING = "bowling";
        static final String BATTING = "batting";
        static final String CAPTAIN = "captain";
        static final String COIN_FACE = "coinFace";
        static final String BOTS = "bots";
        static final String AM_I_HOST = "amIHost";
        static final String AM_I_CAPTAIN = "amICaptain";
        static final String IS_BOT = "isBot";

        static final String RUNS = "runs";
        static final String WICKETS = "wickets";
        static final String BOWLER = "bowler";
        static final String BATSMAN = "batsman";
        static final String BATSMAN_OUT = "batsmanOut";
        static final String RUNS_SCORED = "runsScored";
        static final String WICKETS_TAKEN = "wicketsTaken";

        static final String MATCHES_PLAYED = "matchesPlayed";
        static final String MATCHES_WON = "matchesWon";
        static final String MATCHES_LOST = "matchesLost";
        static final String MATCHES_DRAWN = "matchesDrawn";
        static final String MATCHES_HOSTED = "matchesHosted";
        static final String MATCHES_CAPTAINED = "matchesCaptained";

        /**
         * SUCCESS and UPDATE close the group and are the only single-word values besides the short
         * ones near the top. Their values are all lowercase, so case-sensitive matching must use
         * that exact spelling.
         */
        static final String SUCCESS = "success";
        static final String UPDATE = "update";

    }

    /**
     * GAME_ID, AUTH_TOKEN, USERNAME, OTHER_USERNAME, PASSWORD and PASSWORD_HASH here hold the same
     * text as the same-named StringKeys fields. A lookup keyed only by the string cannot tell an
     * error key from a data key with the same name.
     */
    static final class ErrorKeys {

        /**
         * This is the only value in the group that starts with two capitals. Matching is
         * case-sensitive, so "ipBlacklisted" would not be equal to it.
         */
        static final String IP_BLACKLISTED = "IPBlacklisted";
        static final String ALREADY_PLAYING = "alreadyPlaying";
        static final String ALREADY_HOSTING = "alreadyHosting";
        static final String MAX_LOGIN_ATTEMPTS = "maxLoginAttempts";
        static final String GAME_ID = "gameID";
        static final String AUTH_TOKEN = "authToken";
        static final String INCOMPLETE_DATA = "incompleteData";
        static final String PLAYERS_OVERFLOW = "playersOverflow";
        static final String PLAYERS_UNDERFLOW = "playersUnderflow";
        static final String NETWORK = "network";
        static final String USERNAME = "username";
        static final String OTHER_USERNAME = "otherUsername";
        static final String PASSWORD = "password";
        static final String PASSWORD_HASH = "passwordHash";

    }

    /**
     * This group holds just two values, and neither repeats a value from the other holders.
     */
    static final class ActionKeys {

        static final String HIT_SIX = "hitSix";
        static final String WICKET_TAKEN = "wicketTaken";

    }

    /**
     * Most tags are camelCase, but CONNECT_ERROR and CONNECT_TIMEOUT use snake_case values such as
     * "connect_error". The exact spelling, underscore included, is what an equality check
     * compares.
     */
    static final class SocketTags {

        static final String DISCONNECT = "disconnect";
        static final String CONNECT = "connect";
        static final String CONNECT_ERROR = "connect_error";
        static final String CONNECT_TIMEOUT = "connect_timeout";
        static final String HEARTBEAT = "heartbeat";
        static final String PLAYER_LEFT = "playerLeft";
        static final String PLAYER_JOINED = "playerJoined";
        static final String PLAYER_TO_TEAM = "playerToTeam";
        static final String PLAYER_TO_LINEUP = "playerToLineup";
        static final String PLAYER_TO_BOT = "playerToBot";
        static final String HOST_OFFLINE = "hostOffline";
        static final String CAPTAIN_OFFLINE = "captainOffline";
        static final String HOST_SELECTED_CAPTAINS = "hostSelectedCaptains";
        static final String SELECT_CAPTAIN = "selectCaptain";
        static final String SELECT_CAPTAIN_RESPONSE = "selectCaptainResponse";
        static final String HOST_CONFIRMED_PLAYERS = "hostConfirmedPlayers";
        static final String HOST_CONFIRMED_TEAMS = "hostConfirmedTeams";
        static final String CONFIRM_PLAYERS = "confirmPlayers";
        static final String CONFIRM_TEAMS = "confirmTeams";
        static final String CONFIRM_LINEUPS = "confirmLineups";
        static final String BEGIN_TOSS = "beginToss";
        static final String TOSS_COIN_FACE = "tossCoinFace";
        static final String TOSS_RESULT = "tossResult";
        static final String SELECT_BAT_BALL = "selectBatBall";
        static final String HAND_NUMBER_SELECTION = "handNumberSelection";
        static final String MATCH_UPDATE = "matchUpdate";

        /**
         * These three tags sit apart from the list above, but they are ordinary constants like the
         * rest, with no different access or type.
         */
        static final String JOIN_GAME = "joinGame";
        static final String BEGIN_GAME = "beginGame";
        static final String HOST_GAME = "hostGame";

    }

}
