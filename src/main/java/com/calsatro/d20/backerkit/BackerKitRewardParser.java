/*
 * Reads rows of a reward spreadsheet and turns each backer's reward tier into fulfillment promises
 * grouped by order. For each row, processLine skips rows whose amount reads "1.0" and makes sure
 * the output's command map holds a list for the order key. It then asks rewardsFor for the
 * promises, which works in three steps. First, resolveUsername picks a username from the two
 * account columns, then from a fixed email table, then from the note column. Next, that username
 * is recorded in the output's username map. Finally, the reward text is matched to a license
 * product plus free content. The column objects are static and shared, and defineColumns lists
 * each one this class extracts.
 */
package com.calsatro.d20.backerkit;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.common.live.content.product.FullLicenseProduct;
import com.calsatro.d20.common.live.content.product.PlayerLicenseProduct;
import com.calsatro.d20.common.live.content.product.UpgradePlayerLicenseProduct;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class BackerKitRewardParser extends BackerKitParser {
    private static final Logger LOG = Logger.getLogger(BackerKitRewardParser.class);

    protected static final Column _colAmount = new TrivialColumn(14);
    protected static final Column _colStatus = new TrivialColumn(15);
    /**
     * Keeps only the text before the first colon, so "FULL LICENSE: extra" becomes "FULL LICENSE".
     * A cell with no colon gets the default formatting. This trimming is what lets the equals and
     * startsWith tests in rewardsFor match.
     */
    private static final Column COL_REWARD = new TrivialColumn(128) {
        @Override
        String format(String cell) {
            int i = cell.indexOf(':');
            if (i != -1)
                return cell.substring(0, i);
            else return super.format(cell);
        }
    };

    private static final Column COL_EXTRA_1 = new TrivialColumn(131);
    private static final Column COL_EXTRA_2 = new TrivialColumn(132);

    /**
     * Removes the fixed prompt wording from the note cell. preorderUsername then searches what is
     * left for USERNAME_LABEL.
     */
    private static final Column COL_ACCOUNT_NOTE = new TrivialColumn(139) {
        @Override
        String format(String cell) {
            return cell.replaceAll("Yes \\(Please specify the account name to assign this add-on\\) ", "");
        }
    };
    private static final Column COL_ACCOUNT_1 = new AccountColumn(142);
    private static final Column COL_ACCOUNT_2 = new AccountColumn(143);

    @Override
    protected Column[] defineColumns() {
        return new Column[]{
                _colGUID,
                _colName,
                _colEmail,
                _colAmount,
                _colStatus,
                COL_REWARD,
                COL_EXTRA_1,
                COL_EXTRA_2,
                COL_ACCOUNT_NOTE,
                COL_ACCOUNT_1,
                COL_ACCOUNT_2
        };
    }

    @Override
    protected File defineInputFile() {
        return BackerKitCommon.relativeFile("backerkit-reward.xls");
    }

    @Override
    protected void processLine(List<String> line, Map<Integer, Column> _index, FulfillmentOrderKey id, BackerKitParserOutput output) {
        String sAmount = _colAmount.extract(line);
        // Such a row adds nothing to either the command map or the username map. The test compares
        // the formatted string exactly, so "1" or "1.00" would not be skipped.
        if (sAmount.equals("1.0")) {
            LOG.info("Hat tip only");
            return;
        }

        Map<FulfillmentOrderKey, List<FulfillmentPromise>> cmds = output.getCmds();

        // The list is created the first time a key is seen, so several rows with the same key add
        // to one list. The key stays in the map even when rewardsFor returns an empty list.
        List<FulfillmentPromise> cmdl = cmds.get(id);
        if (null == cmdl) {
            cmdl = new LinkedList<>();
            cmds.put(id, cmdl);
        }

        // Add commands for this line
        List<FulfillmentPromise> moreCmds = rewardsFor(id, _index,
                line, output);

        if (!moreCmds.isEmpty()) {
            cmdl.addAll(moreCmds);
            for (FulfillmentPromise cmd : moreCmds)
                LOG.debug("  " + cmd);
        } else {
            LOG.warn("  No commands for: " + ObjectLibrary.formatCollection(line, ", "));
        }
    }

    /**
     * Both account columns filled and equal: that value is used. Both filled but different:
     * neither is used. Only one filled: that one is used. If no name comes out of this, the manual
     * email table is tried. The note column can still override the result. For example, acc1
     * "Hero" with acc2 empty gives "Hero", but a note containing "Your username: Knight" turns it
     * into "Knight".
     */
    private static String resolveUsername(FulfillmentOrderKey orderKey, List<String> line) {
        String acc1 = COL_ACCOUNT_1.extract(line);
        String acc2 = COL_ACCOUNT_2.extract(line);
        final boolean isAcc1Available = !acc1.isEmpty();
        final boolean isAcc2Available = !acc2.isEmpty();
        String username;
        if (isAcc1Available && isAcc2Available) {
            if (acc1.equals(acc2)) {
                LOG.warn("Duplicate username: " + acc1);
                username = acc1;
            } else {
                LOG.error("Mismatched usernames: " + acc1 + " and " + acc2);
                // Neither conflicting name is chosen, so only the manual table or the note can
                // supply one.
                username = "";
            }
        } else if (isAcc1Available) {
            username = acc1;
        } else if (isAcc2Available) {
            username = acc2;
        } else {
            username = "";
        }

        if (username.isEmpty()) {
            String manualUsername = manualUsername(orderKey);
            if (!manualUsername.isEmpty()) {
                username = manualUsername;
                LOG.warn("MANUAL Username hack: " + username + " for key: " + orderKey);
            } else
                LOG.error("Missing username hack for: " + line);
        }

        // The note overrides every earlier choice, including a name from the manual table.
        String usernameOver = preorderUsername(username, line);
        if (!usernameOver.isEmpty()) {
            LOG.info("Extracting username: " + usernameOver + " for key: " + orderKey);
        } else
            LOG.warn("Failed to extract username for key: " + orderKey);
        return usernameOver;
    }

    private static final String USERNAME_LABEL = "Your username:";

    /**
     * Returns the trimmed text from just after the label to the end of the note, otherwise the
     * fallback. A note "Your username: Knight " gives "Knight". A label with nothing after it
     * gives an empty string, even when a fallback exists.
     */
    private static String preorderUsername(String fallbackUsername, List<String> line) {
        String note = COL_ACCOUNT_NOTE.extract(line);
        String usernameExtract = fallbackUsername;
        int i = note.indexOf(USERNAME_LABEL);
        if (i != -1) {
            usernameExtract = note.substring(i + USERNAME_LABEL.length()).trim();
            LOG.debug("Pre-order username is: " + usernameExtract);
        }
        return usernameExtract;
    }

    /**
     * Matches the order's email exactly and case-sensitively against a fixed table, scanning in
     * order. The first match wins, and an empty string means no match.
     */
    private static String manualUsername(FulfillmentOrderKey orderKey) {
        final String email = orderKey.getEmail();
        final String[][] emailUsernamePairs = new String[][]{
                {"player01@mail.example", "Player01"}, // 1
                {"player02@mail.example", "Player02"}, // 2
                {"player03@mail.example", "Player03"}, // 3
                {"player04@mail.example", "Player04"}, // 4
                {"player05@mail.example", "Player05"}, // 5
                {"player06@mail.example", "Player06"}, // 6
                {"player07@mail.example", "Player07"}, // 7
                {"player08@mail.example", "Player08"}, // 8
                {"player09@mail.example", "Player09"}, // 9
                {"player10@mail.example", "Player10"} // 10
        };
        for (int i = 0; i < emailUsernamePairs.length; i++) {
            if (email.equals(emailUsernamePairs[i][0]))
                return emailUsernamePairs[i][1];
        }
        return "";
    }

    /**
     * Returns an empty list for an unrecognized reward, which processLine then logs as a warning.
     */
    private static List<FulfillmentPromise> rewardsFor(
            FulfillmentOrderKey orderKey,
            Map<Integer, Column> _index,
            List<String> line, BackerKitParserOutput output) {

        List<FulfillmentPromise> rewards = new LinkedList<>();

        String reward = COL_REWARD.extract(line);
        String username = resolveUsername(orderKey, line);

        Map<FulfillmentOrderKey, String> usernames = output.getUsernames();
        // The key is stored as a copy, so later setter calls on the caller's key cannot change
        // this map key. The username is recorded even when it is empty.
        usernames.put(new FulfillmentOrderKey(orderKey), username);

        // Branches are tried top to bottom. Every full-license-style tier gets a full license and
        // free content, and gets the content pack too if its name contains "GENCON CONTENT". For
        // example, "FULL LICENSE + GENCON CONTENT" yields the license, the pack and the free
        // content.
        if (reward.equals("EARLY ACCESS")
                || reward.startsWith("FULL LICENSE")
                || reward.startsWith("DEVELOPER")
                || reward.startsWith("GM THRAXXIS")
                || reward.equals("UNLIMITED ARCHITECT")
                || reward.equals("ADVANCED DEVELOPER SUPPORT")
                ) {
            rewards.add(new Reward(new FullLicenseProduct(2), username));
            if (reward.contains("GENCON CONTENT")) {
                addGenConContent(rewards, username);
            }
            BackerKitAddOnParser.addFreeContent(rewards, username);
        } else if (reward.equals("PLAYER LICENSE")) {
            rewards.add(new Reward(new PlayerLicenseProduct(), username));
        } else if (reward.startsWith("PLAYER LICENSE TO FULL")) {
            rewards.add(new Reward(new UpgradePlayerLicenseProduct(), username));
            BackerKitAddOnParser.addFreeContent(rewards, username);
        } else if (reward.equals("UPGRADE & GENCON CONTENT")) {
            addGenConContent(rewards, username);
            BackerKitAddOnParser.addFreeContent(rewards, username);
        } else if (reward.equals("LEGACY UPGRADE")) {
            // These tiers yield only the free content, with no license.
            BackerKitAddOnParser.addFreeContent(rewards, username);
        } else if (reward.endsWith("LIMITED EDITION PRINT")) {
            BackerKitAddOnParser.addFreeContent(rewards, username);
        } else if (reward.endsWith("NAME YOUR GAME")) {
            BackerKitAddOnParser.addFreeContent(rewards, username);
        } else {
            LOG.error("Unrecognized Reward: " + reward);
        }

        return rewards;
    }

    /**
     * Delegates to processMarketplace with a fixed content-pack name. On a false return, only an
     * error is logged.
     */
    private static void addGenConContent(List<FulfillmentPromise> rewards, String username) {
        if (!BackerKitAddOnParser.processMarketplace("GenCon 2014 Content Pack", username, rewards))
            LOG.error("Failed to process Gen Con content for: " + username);
    }

    /**
     * Strips the leading account-name prompt so only the name the backer typed remains. Cells
     * without that prompt get the default formatting.
     */
    private static class AccountColumn extends TrivialColumn {
        AccountColumn(int i) {
            super(i);
        }

        @Override
        String format(String cell) {
            final String accountMessageNew = "Enter a d20Pro account name: ";
            if (cell.startsWith(accountMessageNew)) {
                return cell.substring(accountMessageNew.length());
            } else {
                return super.format(cell);
            }
        }
    }
}
