/*
 * Keeps the campaign's game clock as a count of seconds, saves it to the campaign's game time file
 * after every change, and reloads it on construction. Every add, subtract, set and reset path goes
 * through setTime. setTime clamps the value and can apply fast healing and damage over time for
 * the whole rounds elapsed. When the clock really moved, it also decays effects, refreshes the
 * main view's clock, broadcasts the game and logs the change. Static and instance formatters split
 * a seconds count into days, hours, minutes and seconds for display.
 */
package com.calsatro.d20.dm;

import com.calsatro.d20.common.game.GameRoundListener;
import com.calsatro.d20.common.gamelog.GameLogTokenFactory;
import com.calsatro.d20.dm.game.GameModel;
import com.calsatro.common.FileLibrary;
import com.lorbenix.common.logging.LoggingManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

public class Time implements GameRoundListener {
	/**
	 * Current time in seconds; setTime keeps it between zero and Integer.MAX_VALUE, and it is the
	 * value written to gameTimeFile.
	 */
	private long rawTime;
	private final File gameTimeFile;
	private final DM dm;

    /**
     * Unit lengths in seconds; a round is six seconds, so an advance of 60 seconds counts as 10
     * rounds for healing and effect decay.
     */
    public static final long SECOND = 1;
    public static final long ROUND = 6;
    public static final long MINUTE = 60;
    public static final long HOUR = 3600;
    public static final long DAY = 86400;

    public Time(DM dm) {
        this.dm = dm;
        gameTimeFile = dm.accessCampaignConcrete().getGameTime();
        // readStoredTime returns 0 for a missing, empty or unparsable file, so only a stored
        // negative number reaches the reset branch; rawTime is still 0 there, so setTime(0) just
        // rewrites the file without broadcasting.
        long l = readStoredTime();
        if( l < 0 ) {
            setTime(0, false);
        } else {
            rawTime = l;
        }
    }

    public void addSecond() {
        addSecond(1);
    }
    public void subtractSecond() {
        addSecond(-1);
    }

    /**
     * Seconds never apply healing or damage, and one second is zero whole rounds, so effects decay
     * by nothing while the view, broadcast and log still update.
     */
    public void addSecond(int n) {
        advanceTime(SECOND * n, false);
    }

    public void addRound(boolean alert) {
        addRound(1, alert);
    }

    public void subtractRound() {
        addRound(-1, false);
    }

    /**
     * alert is passed as the populate flag, deciding whether fast healing and damage over time are
     * applied for these rounds.
     */
    public void addRound(int n, boolean alert) {
        advanceTime(ROUND * n, alert);
    }

    public void addMin() {
        addMin(1);
    }
    public void subtractMin() {
        addMin(-1);
    }

    /**
     * Minutes, hours and days always apply healing and damage over time for the whole rounds they
     * span.
     */
    public void addMin(int n) {
        advanceTime(MINUTE * n, true);
    }

    public void addHour() {
        addHour(1);
    }
    public void subtractHour() {
        addHour(-1);
    }

    public void addHour(int n) {
        advanceTime(HOUR * n, true);
    }

    public void addDay() {
        addDay(1);
    }
    public void subtractDay() {
        addDay(-1);
    }

    public void addDay(int n) {
        advanceTime(DAY * n, true);
    }

    /**
     * Only the five unit constants are accepted as period; e.g. addTime(HOUR, 2) advances 7200
     * seconds with healing and damage applied, while addTime(7, 1) throws.
     */
    public void addTime(long period, int units) {
        if (period != DAY && period != HOUR && period != MINUTE && period != ROUND && period != SECOND)
            throw new IllegalArgumentException("Unsupported period: " + period);
        advanceTime(period * units, true);
    }

    private void advanceTime(long adv, boolean populate) {
        setTime(rawTime + adv, populate);
    }

    /**
     *
     * @return the time in seconds
     */
    public long getRawTime() {
        return rawTime;
    }

    public void setRawTime(long newRawTime) {
        setTime(newRawTime, false);
    }

    public void reset() {
        setTime(0, false);
    }

    /**
     * All public changes reach here, and the stored file is rewritten on every call, even when the
     * value did not change.
     */
    private void setTime(long newRawTime, boolean populate) {
        if (newRawTime < 0) {
            //Treat negative time as zero.
            newRawTime = 0;
        }
        // timeElapsed stays zero when the value is clamped to zero for being past the int range,
        // so that case skips decay, view refresh, broadcast and log.
        long timeElapsed = 0;
        // The code that actually applies the round to the actors uses an int,
        // so times beyond the int range are reset to zero
        if (newRawTime > Integer.MAX_VALUE) {
            newRawTime = 0;
        } else {
            timeElapsed = newRawTime - rawTime;
        }
        rawTime = newRawTime;
        // Division truncates toward zero: 13 seconds elapsed gives 2 rounds, -13 gives -2, and 5
        // gives 0.
        int rounds = (int) (timeElapsed / ROUND);
        if (populate) {
            //Fast heal and DOT
            GameModel games = dm.accessGameNative();
            // Both calls run even if the first reports a change, since |= does not short-circuit;
            // the population is announced once if either changed anything.
            boolean dirty = false;
            dirty |= (games.fastHealAllCreatures(rounds, dm));
            dirty |= (games.damageOverTimeAllCreatures(rounds, dm));
            //Now Broadcast Changes
            if (dirty) {
                games.notifyPopulationChanged();
            }
        }
        writeStoredTime();
        // Follow-up work runs only when the clock moved; decay uses the same truncated round count
        // as healing.
        if (timeElapsed != 0) {
            dm.accessGameNative().decayAllEffects(rounds);
            dm.updateDueToTimeChange();

            dm.accessMainView().accessGameTime().refresh(formatTime());
            dm.broadcastGame();

            logGameTime(timeElapsed);

        }
    }

    /**
     * Game log failures are logged and swallowed so they do not propagate out of setTime after the
     * clock has already changed.
     */
    private void logGameTime(long timeElapsed) {
        try {
            dm.addToGameLog(GameLogTokenFactory.gameTimeUpdate(timeElapsed));
        } catch (Exception e) {
            LoggingManager.severe(Time.class, "Failed to send time to game log", e);
        }
    }


    /**
     * Callback for a finished game round: advances six seconds without applying healing or damage
     * over time.
     */
    public void gameRoundAdvanced() {
        addRound(false);
    }

    /**
     * Reads only the first line as a long; a missing or zero-length file gives 0, and any read or
     * parse failure also gives 0, so a corrupt file restarts the clock at zero.
     */
    private long readStoredTime() {
        BufferedReader reader = null;
        try {
            if (gameTimeFile.isFile() && gameTimeFile.length() > 0) {
                reader = new BufferedReader(new FileReader(gameTimeFile));
                return Long.parseLong(reader.readLine());
            } else {
                return 0;
            }
        } catch (Exception ex) {
            return 0;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Overwrites the file with the decimal seconds value and no line break; any failure is
     * ignored, leaving the in-memory time as already set.
     */
    private void writeStoredTime() {
        FileWriter writer = null;
        try {
            FileLibrary.ensurePathExists(gameTimeFile);
            writer = new FileWriter(gameTimeFile);
            writer.write(String.valueOf(rawTime));
        } catch (Exception ignore) {
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Returns {quotient, remainder} of the integer division.
     */
    private static long[] divMod(long time, long denom) {
        long quot = time / denom;
        long rem = time % denom;
        return new long[]{quot, rem};
    }

    /**
     * Gives a phrase of days, hours, minutes and rounds, dropping zero parts and leftover seconds;
     * e.g. 3725 seconds splits into 0 days, 1 hour, 2 minutes, 5 seconds and gives "1 hour, 2
     * minutes", while anything under 6 seconds gives an empty phrase.
     */
    public static String formatRawTime(long time) {
        if (time < 0)
            time = -time;
        StringBuilder sb = new StringBuilder();
        long[] vals = splitTime(time);
        vals[3] /= ROUND;
        String[] labels = new String[]{"day", "hour", "minute", "round"};
        for (int i = 0; i < labels.length; ++i) {
            if (vals[i] > 0) {
                if (sb.length() > 0)
                    sb.append(", ");
                sb.append(vals[i]).append(' ').append(labels[i]);
                if (vals[i] > 1)
                    sb.append('s');
            }
        }
        return sb.toString();
    }

    /**
     * Splits seconds into {days, hours, minutes, seconds}, each remainder feeding the next smaller
     * unit.
     */
    private static long[] splitTime(long rawTime) {
        long[] days = divMod(rawTime, DAY);
        long[] hours = divMod(days[1], HOUR);
        long[] min = divMod(hours[1], MINUTE);
        return new long[]{days[0], hours[0], min[0], min[1]};
    }

    /**
     * Clock-style text with zero-padded hours, minutes and seconds and a 1-based day number; e.g.
     * 90061 seconds gives "01:01:01, Day 2".
     */
    public String formatTime() {
        long[] vals = splitTime(rawTime);
        StringBuffer sb = new StringBuffer(64);
        long tHour = vals[1];
        if (tHour < 10)
            sb.append("0");
        sb.append(tHour);
        sb.append(":");
        long tMin = vals[2];
        if (tMin < 10)
            sb.append("0");
        sb.append(tMin);
        sb.append(":");
        long tSec = vals[3];
        if (tSec < 10)
            sb.append("0");
        sb.append(tSec);
        // now the days
        sb.append(", Day ").append(vals[0] + 1);
        return new String(sb);
    }

    /**
     * Sentence form listing each non-zero unit followed by a space; e.g. 61 seconds gives "1
     * minute 1 second have passed." and 0 gives "No time has passed."
     */
    public String oldFormatTime() {
        long[] vals = splitTime(rawTime);
        StringBuffer sb = new StringBuffer(64);
        if (vals[0] > 0) {
            sb.append(vals[0]).append(" day");
            if (vals[0] > 1)
                sb.append("s ");
            else
                sb.append(" ");
        }
        if (vals[1] > 0) {
            sb.append(vals[1]).append(" hour");
            if (vals[1] > 1)
                sb.append("s ");
            else
                sb.append(" ");
        }
        if (vals[2] > 0) {
            sb.append(vals[2]).append(" minute");
            if (vals[2] > 1)
                sb.append("s ");
            else
                sb.append(" ");
        }
        if (vals[3] > 0) {
            sb.append(vals[3]).append(" second");
            if (vals[3] > 1)
                sb.append("s ");
            else
                sb.append(" ");
        }
        if (sb.length() > 0)
            sb.append("have passed.");
        else
            sb.append("No time has passed.");
        return new String(sb);
    }

    public String toString() {
        return formatTime();
    }
}
