/*
 * Resolves the sender and recipients of a private tell and delivers it. The constructor snapshots
 * the connected clients into a list of PlayerInfo records and appends a judge entry with a null
 * key. parseOrigin and parseRecipients then flag entries in that list as origin or recipient; each
 * returns the remaining message text, or null with a reason kept for getError. processMessage
 * reads those flags, so parseOrigin must have flagged an origin before it runs. No method here
 * clears the flags.
 */
package com.calsatro.d20.dm.transport;

import EDU.oswego.cs.dl.util.concurrent.ConcurrentReaderHashMap;

import com.calsatro.d20.common.gamelog.GameLogEntry;
import com.calsatro.d20.common.gamelog.GameLogTokenFactory;
import com.calsatro.d20.dm.DM;
import com.calsatro.transport.server.ConnectionToClient;
import com.lorbenix.common.logging.LoggingManager;

import java.util.ArrayList;
import java.util.Set;
import java.util.regex.Pattern;

public class PlayerMessenger {

    /* General Properties */
    private final DM dm;
    /**
     * Built once in the constructor, so it does not follow clients that connect or disconnect
     * afterwards.
     */
    private final ArrayList<PlayerInfo> players;

    /* Status / Error Handling */
    private String error;

    /**
     * Names that getPlayer resolves straight to the judge entry, compared case-insensitively.
     */
    public static final String[] JUDGE_ALIASES = { "dm", "gm", "judge" };

    public PlayerMessenger(DM dm) {
        this.dm = dm;
        players = buildPlayerList();
    }

    /* Status / Error Handling */
    public String getError() {
        return error;
    }

    /* General Player Info */

    public ArrayList<PlayerInfo> accessPlayers() {
        return players;
    }

    public PlayerInfo getJudge() {

        // Returns the first entry flagged as judge. If none is found it records an error and
        // returns null.
        for (PlayerInfo info : players)
            if (info.isJudge())
                return info;

        setError("Judge not found.");
        return null;
    }

    public PlayerInfo getOrigin() {
        for (PlayerInfo info : players)
            if (info.isOrigin())
                return info;

        return null;
    }

    /**
     * Case-insensitive exact match on the stored name that returns the first hit's key, or null. A
     * null name throws in toLowerCase.
     */
    public ConnectionToClient.ClientKey getClientKey(String name) {
        for (PlayerInfo info : players) {
            if (info.getName().toLowerCase().equals(name.toLowerCase()))
                return info.getKey();
        }
        return null;
    }

    /**
     * Resolution order is alias, then isMatch, then a unique partial match. For example "gm"
     * returns the judge even if a player is named gm.
     */
    public PlayerInfo getPlayer(String name) {
        for (String alias : JUDGE_ALIASES)
            if (alias.toLowerCase().equals(name.toLowerCase()))
                return getJudge();

        for (PlayerInfo info : players)
            if (info.isMatch(name))
                return info;

        PlayerInfo nearMisses = findPartialMatch(name);

        if (nearMisses != null)
            return nearMisses;

        return null;
    }

    public String printRecipients() {

        // Joins recipient names with ", " and then cuts at the last comma and trims. For example
        // Ann and Bo give "Ann, Bo, ", which becomes "Ann, Bo". With no recipients the result is
        // "".
        String recipientList = "";
        for (PlayerInfo info : players) {
            if (info.isRecipient()) {
                recipientList += info.getName() + ", ";
            }
        }

        int commaLocation = recipientList.lastIndexOf(",");

        if (commaLocation > 0) {
            recipientList = recipientList.substring(0, commaLocation).trim();
        }

        return recipientList;
    }

    public int getRecipientCount() {
        int playerCount = 0;

        for (PlayerInfo info : players)
            if (info.isRecipient())
                playerCount++;

        return playerCount;
    }

    public String parseOrigin(String message) {
        // Expects "sender#text". For example "bob#hi there" flags bob's entry as origin and
        // returns "hi there". A missing # or an empty sender returns null with an error.
        int originTerminator = message.indexOf("#");
        String originName = originTerminator < 0 ? "" : message.substring(0, originTerminator);

        if (originName.isEmpty()) {
            setError("Improperly formated tell.  Expected # to precede sender, but it was not found.");
            return null;
        }

        LoggingManager.debug(getClass(), "Locating player info for " + originName);

        PlayerInfo originInfo = getPlayer(originName);

        if (originInfo == null) {
            setError("Could not find the message originator.");
            return null;
        }

        // The matched judge entry stays the judge; the aliases and the DM's own username also
        // count as the judge.
        originInfo.isJudge(originInfo.isJudge() || isJudgeName(originName));
        originInfo.isOrigin(true);

        // Only clients carry keys; the judge entry keeps its null key and takes the typed name, so
        // the DM's "dm" tells keep the judge's colour.
        if (!originInfo.isJudge())
            originInfo.setKey(getClientKey(originInfo.getName()));
        else
            originInfo.setName(originName);

        return message.substring(originTerminator + 1);
    }

    public String parseRecipients(String query) {
        // A leading quote selects the multi-name form "\"ann, bo\" text". Otherwise the first word
        // is the single recipient.
        query = query.trim();
        if (query.startsWith("\""))
            return parseQuotedRecipients(query);

        return parseSingleRecipient(query);
    }

    private String parseSingleRecipient(String query) {

        LoggingManager.debug(getClass(), "Processing message recipient.");

        // First word is the recipient, the rest is the message
        String[] tokens = query.split(" ");
        // Splits on single spaces, and empty tokens from double spaces are kept. For example "bob
        // hi" yields bob and the message " hi".
        String recipientList = tokens[0].trim();

        if (null == recipientList)
            recipientList = "";

        // The pattern also accepts "", so an empty name passes here and is left to getPlayer.
        if (!allowedParticipantName(recipientList)) {
            setError(formatErrorMessage_ParticipantNameWithInvalidCharacters(recipientList));
            return null;
        }

        PlayerInfo recipientInfo = getPlayer(recipientList);

        if (null != recipientInfo) {
            markRecipient(recipientInfo);
        } else {
            // Keeps a more specific reason that is already set, such as the partial-match count
            // report.
            if (getError().isEmpty())
                setError("Could not find player matching " + recipientList + ".");
            return null;
        }

        // Extract message
        StringBuilder message = new StringBuilder();
        // Rejoins the words after the first one with single spaces. A query holding only a name
        // gives an empty message.
        for (int i = 1; i < tokens.length; i++) {
            if (i != 1)
                message.append(' ');
            message.append(tokens[i]);
        }

        return message.toString();
    }

    private String parseQuotedRecipients(String query) {

        LoggingManager.debug(getClass(), "Processing message recipients.");

        // Find closing quote
        int recipientListTerminator = query.indexOf("\"", 1);
        String recipientList;
        String message;

        if (recipientListTerminator >= 1) {
            message = query.substring(recipientListTerminator + 1).trim();
            recipientList = query.substring(1, recipientListTerminator).trim();
        } else {
            setError("Missing closing quotation after the player[s] name.");
            return null;
        }

        // parse recipients
        String[] recipients = recipientList.split(",");
        for (int i = 0; i < recipients.length; i++) {
            String recipient = recipients[i].trim();

            if (null == recipient)
                recipient = "";

            if (!allowedParticipantName(recipient)) {
                setError(formatErrorMessage_ParticipantNameWithInvalidCharacters(recipient));
                return null;
            }

            PlayerInfo recipientInfo = getPlayer(recipient);

            if (null != recipientInfo) {
                markRecipient(recipientInfo);
            } else {
                setError("Could not find player matching " + recipient + ".");

                return null;
            }
        }

        return message;
    }

    private ArrayList<PlayerInfo> buildPlayerList() {

        ArrayList<PlayerInfo> playerList = new ArrayList<PlayerInfo>();
        // Each key of the channel map becomes one client entry, named through DM.resolveUsername.
        ConcurrentReaderHashMap playerMap = dm.accessChannels().accessPlayerList();

        if (playerMap != null) {
            for (ConnectionToClient.ClientKey key : (Set<ConnectionToClient.ClientKey>) playerMap.keySet()) {
                playerList.add(new PlayerInfo(key, DM.resolveUsername(key).toString()));
            }
        }

        PlayerInfo judge = new PlayerInfo(null, dm.accessUsername()); // DM's key
        // is null
        judge.isJudge(true);
        playerList.add(judge);
        return playerList;
    }

    /* Status / Error Handling */

    private void setError(String error) {
        this.error = error;
        LoggingManager.debug(getClass(), error);
    }

    /* Player Info Access / Update */
    private void markRecipient(PlayerInfo info) {
        info.isRecipient(true);
    }

    private boolean isJudgeName(String name) {
        // Same aliases as JUDGE_ALIASES plus the DM's own username, all compared
        // case-insensitively.
        for (String alias : new String[] { "dm", "gm", "judge", dm.accessUsername().toLowerCase() })
            if (name.toLowerCase().equals(alias.toLowerCase()))
                return true;

        return false;
    }

    /* Message Processing */

    public void processMessage(String message) {

        // Requires an origin flagged by parseOrigin, because getOrigin returns null otherwise.
        LoggingManager.debug(EnhancedChatHelper.class, "Message originating from " + getOrigin().getName() + ".");

        for (PlayerInfo currentRecord : accessPlayers()) {

            // Skip players that were not on the recipient list.
            if (!currentRecord.isRecipient())
                continue;

            String playerName = currentRecord.getName();
            LoggingManager.debug(EnhancedChatHelper.class, "Message sent to " + playerName + ".");

            GameLogEntry entry;
            // Each recipient gets its own entry naming the sender and that single recipient.
            entry = GameLogTokenFactory.buildTellPlayerMessage(message, getOrigin().getName(), playerName);

            // The judge has no client key, so its copy is routed through updateDM instead.
            if (currentRecord.isJudge())
                EnhancedChatHelper.updateDM(entry, dm);
            else
                EnhancedChatHelper.updateClient(entry, currentRecord.getKey(), dm);

            LoggingManager.debug(EnhancedChatHelper.class, currentRecord.print());
        }

        String printRecipients = printRecipients();

        // Copy message to the DM if necessary.
        if (!getJudge().isRecipient()) {
            // The judge's copy names all recipients, for example "Ann, Bo", instead of a single
            // player.
            EnhancedChatHelper.updateDM(GameLogTokenFactory.buildTellPlayerMessage(message, getOrigin().getName(),
                    printRecipients), dm);
        }

        // Copy message to originating player if necessary.
        if (!getOrigin().isJudge()) {
            // A client sender who also listed themselves receives the loop copy and this one.
            EnhancedChatHelper.updateClient(GameLogTokenFactory.buildTellPlayerMessage(message, getOrigin().getName(),
                    printRecipients), getOrigin().getKey(), dm);
        }
    }

    private PlayerInfo findPartialMatch(String query) {

        // Only a unique hit counts. Zero or several hits store the count report as the error, for
        // example when both Ann and Dan accept "an".
        ArrayList<PlayerInfo> partialMatches = new ArrayList<PlayerInfo>();

        for (PlayerInfo info : players) {
            if (info.isPartialMatch(query))
                partialMatches.add(info);
        }

        String report = "Found " + partialMatches.size() + " partial name matche[s] for " + query + ".";
        LoggingManager.debug(EnhancedChatHelper.class, report);

        if (partialMatches.size() == 1) {
            return partialMatches.get(0);
        } else {
            setError(report);
            return null;
        }
    }

    public static boolean allowedParticipantName(String s) {

        // Whole-string match of letters, digits and underscore; the * also accepts "".
        return Pattern.matches("([a-zA-Z0-9_])*", s);
    }

    public static String formatErrorMessage_ParticipantNameWithInvalidCharacters(String user) {

        StringBuilder err = new StringBuilder("The participant name ");
        err.append(user).append(" is not a valid name.  Only A-Z, a-z, 0-9 and _ are allowed.");

        return err.toString();
    }
}
