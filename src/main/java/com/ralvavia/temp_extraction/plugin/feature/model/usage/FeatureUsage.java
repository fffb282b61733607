/*
 * Holds the configuration of one in-game use of a feature: action wording, a duration that is
 * either a number or an expression plus its mode, primary and secondary saving throws, attack,
 * spell, map-template and follow-on feature data, and free text. Duration questions go to the
 * Rules singleton by string names: the field values "Rules.Duration.INFINITE" and
 * "Rules.Duration.INSTANT" are compared with the mode, and "Rules.Duration.convertToRounds" and
 * "Rules.Duration.formatRounds" are invoked to compute and display rounds. The constructor creates
 * both save holders, the spell holder and a NO_DURATION duration; the attack, template and
 * feature-run holders start null.
 */
package com.ralvavia.temp_extraction.plugin.feature.model.usage;

import com.ralvavia.temp_extraction.plugin.feature.model.ValueOrExpression;
import com.calsatro.d20.common.Rules;

import java.io.Serializable;

/**
 * Describes a usage event in-game and how to parse the results.
 */
public class FeatureUsage implements Serializable
{
    //  duration. -1 means no duration.

	public static final int NO_DURATION = -1;
    public static final String INSTANT = "instant";

    private boolean useActionWord=true;
    private String actionWord="uses"; //"cast", "throw", etc

    /**
     * Gives both saves fresh holders so hasSavingThrow can call them without null checks; that
     * holds only while the save setters are never given null.
     */
    private void initDefaults()
    {
        primarySave = new SavingThrowDataHolder();
        secondarySave = new SavingThrowDataHolder();
    }

    public boolean getUseActionWord(){return useActionWord;}
    public void setUseActionWord(boolean showActionWord){useActionWord=showActionWord;}
    public String getActionWord(){return actionWord;}
    public void setActionWord(String actionWord){this.actionWord=actionWord;}

    private static final long serialVersionUID = -8232511489605022485L;

	private String durationMode;

    /**
     * Looks up the name Rules uses for an unending duration and compares it with the mode. If the
     * lookup throws, the stack trace is printed and the fallback is an empty string, so a null
     * mode always answers false.
     */
    public static boolean isInfinite(String mode)
    {
        String duration="";
        try
        {
            duration = (String)Rules.getInstance().getFieldValue("Rules.Duration.INFINITE");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return duration.equals(mode);
    }

    /**
     * The NO_DURATION check runs before the infinite check, so a duration of -1 stays -1 even when
     * the mode is infinite. An infinite mode with any other duration gives Integer.MAX_VALUE. All
     * other cases are converted by Rules, and a failed conversion gives 0.
     */
    public static int accessDurationInRounds(int duration, String mode)
    {
        if (duration == NO_DURATION) //-1
        {
            return NO_DURATION;
        }

        if(isInfinite(mode))
        {
            return Integer.MAX_VALUE;
        }
        
        int rounds = 0;
        try
        {
            // The result is cast to Integer; a null or non-Integer result throws here or at
            // intValue, and the catch below leaves rounds at 0.
            Integer round = (Integer)Rules.getInstance().invokeMethod("Rules.Duration.convertToRounds", duration, mode);
            rounds=round.intValue();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        return rounds;
    }

    public boolean isInfinite()
    {
        return isInfinite(getDurationMode());
    }

	/**
	 * Starts as NO_DURATION in the constructor; the Integer and String setters below change this
	 * object in place, so they need it to be non-null.
	 */
	private ValueOrExpression duration;

    @Deprecated
	private boolean autoapply;

    private FeatureUsageSpellDataHolder spellDataHolder;
    public FeatureUsageSpellDataHolder getSpellDataHolder() {return spellDataHolder;}
    public void setSpellDataHolder(FeatureUsageSpellDataHolder data) {spellDataHolder = data;}

    private AttackDataHolder attackDataHolder;

    private SavingThrowDataHolder primarySave;
    private SavingThrowDataHolder secondarySave;

    /**
     * True when either save reports a saving throw; both holders must be non-null.
     */
    public boolean hasSavingThrow() {return primarySave.hasSavingThrow() || secondarySave.hasSavingThrow();}

    /** the 'type' of the usage. */
    private String type;

    private FeaturesToRunData featuresToRun;
              private String description="";
               private String notes="";

    /**
     * A non-null holder is what makes isTemplate return true.
     */
    private MapTemplateDataHolder templateDataHolder;

    public FeatureUsage()
    {
        initDefaults();
        spellDataHolder = new FeatureUsageSpellDataHolder();
        
        duration = new ValueOrExpression(NO_DURATION);
    }

    public FeaturesToRunData getFeaturesToRun()
    {
        return featuresToRun;
    }

    public void setFeaturesToRun(FeaturesToRunData featuresToRun) {
        this.featuresToRun = featuresToRun;
    }

    public boolean isTemplate()
    {
        return (templateDataHolder != null);
    }

    public String getDurationMode() {
        return durationMode;
    }

    public void setDurationMode(String durationMode) {
        this.durationMode = durationMode;
    }

    public ValueOrExpression getDuration() {
        return duration;
    }

    /**
     * Mutates the current ValueOrExpression rather than replacing it, so a holder earlier passed
     * to setDuration(ValueOrExpression) is changed for its other users too.
     */
    public void setDuration(Integer duration){
        this.duration.setValueOrExpression(duration);    
    }

    public void setDuration(String expression){
        this.duration.setExpression(expression);
    }

    /**
     * Stores the caller's object itself, so later in-place setDuration calls also change what the
     * caller holds.
     */
    public void setDuration(ValueOrExpression duration)
    {
        this.duration = duration;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String descr)
    {
        this.description = descr;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public SavingThrowDataHolder getSecondarySave() {
        return secondarySave;
    }

    public void setSecondarySave(SavingThrowDataHolder secondarySave) {
        this.secondarySave = secondarySave;
    }

    public SavingThrowDataHolder getPrimarySave() {return primarySave;}
    public void setPrimarySave(SavingThrowDataHolder primarySave) {this.primarySave = primarySave;}

   

    public AttackDataHolder getAttackDataHolder() {
        return attackDataHolder;
    }

    public void setAttackDataHolder(AttackDataHolder attackDataHolder) {
        this.attackDataHolder = attackDataHolder;
    }

    @Deprecated
    public boolean isAutoapply() {
        return autoapply;
    }

    @Deprecated
    public void setAutoapply(boolean autoapply) {
        this.autoapply = autoapply;
    }



    public MapTemplateDataHolder getTemplateDataHolder() {
        return templateDataHolder;
    }

    public void setTemplateDataHolder(MapTemplateDataHolder templateDataHolder) {
        this.templateDataHolder = templateDataHolder;
    }

    /**
     * Compares duration, action word, mode, every data holder, type, description and notes with
     * null-aware equality; useActionWord and autoapply are not compared.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof FeatureUsage))
        {
            return false;
        }

        FeatureUsage usage = (FeatureUsage)o;
        if (duration != null ? !duration.equals(usage.duration) : usage.duration != null)
        {
            return false;
        }
        if(actionWord != null ? !actionWord.equals(usage.actionWord) : usage.actionWord != null)
        {
            return false;
        }
        if (durationMode != null ? !durationMode.equals(usage.durationMode) : usage.durationMode != null)
        {
            return false;
        }
        if (spellDataHolder != null ? !spellDataHolder.equals(usage.spellDataHolder) : usage.spellDataHolder != null)
        {
            return false;
        }

        if (featuresToRun != null ? !featuresToRun.equals(usage.featuresToRun) : usage.featuresToRun != null)
        {
            return false;
        }
        if (attackDataHolder != null ? !attackDataHolder.equals(usage.attackDataHolder) : usage.attackDataHolder != null)
        {
            return false;
        }
        if (primarySave != null ? !primarySave.equals(usage.primarySave) : usage.primarySave != null)
        {
            return false;
        }
        if (secondarySave != null ? !secondarySave.equals(usage.secondarySave) : usage.secondarySave != null)
        {
            return false;
        }
        if (type != null ? !type.equals(usage.type) : usage.type != null)
        {
            return false;
        }
        if (templateDataHolder != null ? !templateDataHolder.equals(usage.templateDataHolder) : usage.templateDataHolder != null)
        {
            return false;
        }

        if (description != null ? !description.equals(usage.description) : usage.description != null)
        {
            return false;
        }
        return notes != null ? notes.equals(usage.notes) : usage.notes == null;
    }


    /**
     * Combines the same fields as equals except attackDataHolder, so two usages that are equal
     * still produce the same hash.
     */
    @Override
    public int hashCode()
    {
        int result;
        result = (durationMode != null ? durationMode.hashCode() : 0);
        result = 31 * result + (spellDataHolder != null ? spellDataHolder.hashCode() : 0);
        result = 31 * result + (actionWord != null ? actionWord.hashCode() : 0);
        result = 31 * result + (featuresToRun != null ? featuresToRun.hashCode() : 0);
        result = 31 * result + (primarySave != null ? primarySave.hashCode() : 0);
        result = 31 * result + (secondarySave != null ? secondarySave.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (templateDataHolder != null ? templateDataHolder.hashCode() : 0);
        result = 31 * result + (duration != null ? duration.hashCode() : 0);

        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (notes != null ? notes.hashCode() : 0);

        return result;
    }

    /**
     * Expression durations are returned as written. Numeric ones are first turned into rounds by
     * accessDurationInRounds and then formatted by Rules; for example NO_DURATION passes -1
     * through, and an infinite mode passes Integer.MAX_VALUE. If Rules throws, the result is an
     * empty string.
     */
    public String formatDuration(){
        String retv="";
		try
		{
            if(!duration.isExpression())
            {
			    retv =(String)Rules.getInstance().invokeMethod("Rules.Duration.formatRounds", accessDurationInRounds(duration.getValue(), durationMode));
            }
            else
            {
                return duration.getExpression();
            }

        }
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return retv;
    }

    /**
     * Uses the same lookup-and-compare pattern as isInfinite, but with the instant field name and
     * this usage's own mode.
     */
    public boolean isInstant()
    {
        String duration="";
        try
        {
            duration = (String)Rules.getInstance().getFieldValue("Rules.Duration.INSTANT");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return duration.equals(durationMode);
    }
}
