/*
 * Evaluates feature effect expressions and scripts in a Nashorn JavaScript engine, with game
 * objects bound as script variables. Each public entry point gathers the caster and targets from
 * the feature in progress, then builds a binding map with initBinder and a fresh engine with
 * getScriptEngine. An expression then passes through three stages: dice(...) entries are rolled,
 * remaining top-level JS calls are evaluated and substituted, and the final text is evaluated to
 * an integer. For multiplying effects, rolled and JS results are wrapped in lock(...) so later
 * stages skip them, and the marker is stripped before the last evaluation. Instance fields carry
 * state between calls: the stack of public dice texts, the last joined public text, and the writer
 * that captures script output for the DM game log.
 */
package com.ralvavia.temp_extraction.plugin.feature.service.scripting;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehaviorInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffect;
import com.ralvavia.temp_extraction.plugin.feature.model.FeatureEffectInProgress;
import com.ralvavia.temp_extraction.plugin.feature.model.enums.MultApplyType;
import com.calsatro.d20.common.AbstractApp;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.creature.CreatureTemplate;
import com.calsatro.d20.common.dice.Dice;
import com.calsatro.d20.common.dice.DiceFormatException;
import com.calsatro.d20.common.game.AbstractCreatureInPlay;
import com.calsatro.d20.common.game.creatureclass.CreatureClassBinder;
import com.calsatro.d20.common.gamelog.GameLogColors;
import com.calsatro.d20.common.gamelog.GameLogEntry;
import com.calsatro.d20.common.gamelog.GameLogTokenFactory;
import com.calsatro.d20.common.geometry.Light;
import com.calsatro.d20.common.roller.DieRollParser;
import com.calsatro.d20.dm.DM;
import com.calsatro.d20.dm.game.CreatureInPlay;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.script.SimpleBindings;

import org.apache.log4j.Logger;

public class FeatureScriptManager {
	public static final String WITH_DELIMITER = "((?<=%1$s)|(?=%1$s))";

	private static final Logger lg = Logger.getLogger(FeatureScriptManager.class);
	private Set<String> methods;
	/**
	 * _expression and _callType are pushed and popped only inside parseExpression, which leaves
	 * them as it found them.
	 */
	private Stack<String> _expression = new Stack<String>();
	private Stack<String> _callType = new Stack<String>();
	/**
	 * Last non-empty public dice text joined by processPublicExpression. It is overwritten only
	 * when a new text is non-empty, so it can still hold the text from an earlier evaluation on
	 * this instance.
	 */
	private String processedExpression="";
	/**
	 * Dice texts recorded while dice are resolved, in a form meant for display. processDiceEntries
	 * pushes to it and only processPublicExpression empties it, so entries persist across calls
	 * until then.
	 */
	private Stack<String> publicExpression = new Stack<String>();
	private Stack<String> publicDice = new Stack<String>();
	private AbstractApp abstractApp;
	/**
	 * Writer of the engine made by the most recent getScriptEngine call. runEngine reads and
	 * clears it, so an engine and this writer belong together only until the next engine is made.
	 */
	private StringWriter stringWriter;

	public FeatureScriptManager(AbstractApp abstractApp) {
		this.abstractApp = abstractApp;
	}

	/**
	 * Converts a script result to an Integer. null gives 0; Byte and Short are read as unsigned,
	 * so a Byte of -1 gives 255. A Long must fit in an int or Math.toIntExact throws
	 * ArithmeticException. A Float is rounded (2.5f gives 3), and a Double is truncated toward
	 * zero (-2.9 gives -2). A String must parse as an int or NumberFormatException is thrown, and
	 * any other type returns 0.
	 */
	public static Integer castToInt(Object value) throws IllegalArgumentException {
		if (value == null) {
			return 0;
		}

		if (boolean.class == value.getClass()) {
			throw new IllegalArgumentException("Cant cast");
		} else if (byte.class == value.getClass()) {
			return Byte.toUnsignedInt( (Byte) value);
		} else if (Byte.class == value.getClass()) {
			return Byte.toUnsignedInt((Byte)value);
		} else if (Short.class == value.getClass()) {
			return Short.toUnsignedInt((Short)value);
		} else if (Integer.class == value.getClass()) {
			return  (Integer) value;
		} else if (Long.class == value.getClass()) {
			return  Math.toIntExact((Long) value);
		} else if (Float.class == value.getClass()) {
			return Math.round((Float) value);
		} else if (Double.class == value.getClass()) {
			return ((Double) value).intValue();
		} else if (String.class == value.getClass()){
			return Integer.parseInt((String) value);
		}
		return 0;
	}
	/**
	 * Splits around each match of the delimiter pattern while keeping the matches as separate
	 * entries, as set up by WITH_DELIMITER.
	 */
	private String[] splitKeepDelimiter(String line, String delimiter) {
		return line.split(String.format(WITH_DELIMITER, delimiter));
	}

	/**
	 * Builds the name-to-object map that becomes the script's engine-scope variables; caster,
	 * effect and inProgress are dereferenced, so none may be null. Some names are bound only
	 * conditionally: pool when the feature has a source pool, channels, gameNative and maps only
	 * when the application is a DM, and mult and classLevel only for a multiple effect. Scripts
	 * reading them in other cases find the name undefined.
	 */
	private Map<String, Object> initBinder(AbstractCreatureInPlay caster, CreatureTemplate target, ArrayList<CreatureTemplate> targets, ArrayList<CreatureInPlay> targetsInPlay, FeatureEffect effect, FeatureBehaviorInProgress inProgress, CreatureClassBinder classBinder) {
		Map<String, Object> bind = new HashMap<String, Object>();
		bind.put("console", abstractApp.accessMapConsoleView());
		bind.put("map", abstractApp.accessMapView().accessMap());
		bind.put("mapView", abstractApp.accessMapView());
		bind.put("role", abstractApp.accessRole());
		bind.put("gamelog", abstractApp.accessGameLog());
		bind.put("feature", inProgress);
		bind.put("caster", caster.getTemplate());
		bind.put("casterInPlay", caster);
		bind.put("classBinder", classBinder);
		bind.put("light", new Light());
		bind.put("target",  target);
		bind.put("time", abstractApp.accessTime());
		bind.put("gameLogToken", new GameLogTokenFactory());
		if (inProgress.getSourcePool() != null) bind.put("pool", inProgress.getSourcePool());

		if (abstractApp instanceof DM) {
			bind.put("channels", ((DM) abstractApp).accessChannels());
			bind.put("gameNative", ((DM) abstractApp).accessGameNative());
			// maps is bound as an array built from the map memory's collection rather than as the
			// collection itself.
			bind.put("maps", ((DM) abstractApp).accessGameNative().getMapMemory().getMaps().toArray());
		}

		bind.put("targetsInPlay", targetsInPlay);
		bind.put("targets", targets);
		bind.put("effect", effect);

		if (effect.isMultipleEffect()) {
			bind.put("mult", effect.getEffectMultiplyingSettings().getCalculatedMultipler());
			bind.put("classLevel", effect.getEffectMultiplyingSettings().getCalculatedClassLevel());
		}
		return bind;
	}

	/*
	 * Rolls the dice(...) entries of the expression, evaluates the remaining JS calls
	 * with the bound variables (target, caster, etc.) and returns the resulting integer.
	 * For multiplying effects dice and JS results are multiplied by "mult".
	 */
	public Integer evalExpression(CreatureTemplate target, String expression, FeatureEffect effect, FeatureBehaviorInProgress inProgress) {
		lg.debug("evalExpression - target, expression, inProgress" + expression + " " + target.getName());
		AbstractCreatureInPlay  caster = abstractApp.accessCreature(inProgress.getCasterUIN());
		ArrayList<CreatureInPlay> targetsInPlay = new ArrayList<>();
		ArrayList<CreatureTemplate> targets = new ArrayList<>();
		// When hasTargets(true) reports false, the targets come from accessTargets(true);
		// otherwise they come from the first effect in progress, which must then exist. Each
		// target is cast to CreatureInPlay, so any other creature type throws ClassCastException.
		// The two lists stay index-aligned, each template beside its in-play creature.
		if (!inProgress.hasTargets(true)) {
			inProgress.accessTargets(true, abstractApp).forEach(t -> {
				targetsInPlay.add((CreatureInPlay)t);
				targets.add(t.getTemplate());
			});
		} else {
			inProgress.getEffectInProgresses().get(0).accessTargets(abstractApp).forEach(t -> {
				targetsInPlay.add((CreatureInPlay)t);
				targets.add(t.getTemplate());
			});
		}
		// When the chosen source yields nobody, the targets from accessTargets(false) are used
		// instead; it is called twice, once per list.
		if (targetsInPlay.isEmpty()) {
			inProgress.accessTargets(false, abstractApp).forEach(t -> targetsInPlay.add((CreatureInPlay) t));
			inProgress.accessTargets(false, abstractApp).forEach(t -> targets.add(t.getTemplate()));
		}
		// The caller's target, not the first entry of the gathered list, is bound as "target".
		Map<String, Object> bind = initBinder(caster, target, targets, targetsInPlay, effect, inProgress, abstractApp.accessBinder_CreatureClass());

		// Dice and JS results are multiplied only when the effect is multiple and its apply type
		// is Multiply. Other apply types still bind mult and classLevel for scripts to read.
		boolean mult = effect.isMultipleEffect() && effect.getEffectMultiplyingSettings().getMultApplyType().equals(MultApplyType.Multiply);
		ScriptEngine nashorn = getScriptEngine(bind);
		// Trace without multiplication: "dice(1d6)+bonus()" rolls to, say, "4+bonus()"; bonus()
		// evaluates to, say, 2, giving "4+2", and 6 is returned. With Multiply and mult 2,
		// "dice(1d6)+2" rolls 2d6, say 7, giving "lock(7)+2". The plain 2 is not a call, so it
		// stays unmultiplied and the result is 9.
		return processDiceAndMult(expression, mult, nashorn);
	}

	/**
	 * Runs the effect's stored script by appending a call to its named function, so the engine's
	 * result is that function's return value; a script named heal becomes its source followed by
	 * "heal()". Returns 0 when the effect has no script or the engine throws a ScriptException,
	 * which is logged.
	 */
	public Integer runEffectScript(List<AbstractCreatureInPlay> targets, FeatureEffectInProgress effect) {
		AbstractCreatureInPlay  caster = abstractApp.accessCreature(effect.getFeatureBehaviorInProgress().getCasterUIN());
		ArrayList<CreatureTemplate> cts = new ArrayList<>();
		targets.forEach( t -> cts.add(t.getTemplate()));
		ArrayList<CreatureInPlay> targetsInPlay = new ArrayList<>();
		if (!targets.isEmpty()) {
			targets.forEach( t -> targetsInPlay.add((CreatureInPlay)t));
		}
		CreatureTemplate target;
		// With no targets, a blank CreatureTemplate is bound as target so scripts still find the
		// name defined.
		if (!cts.isEmpty()) {
			target = cts.get(0);
		} else {
			target = new CreatureTemplate();
		}
		Map<String, Object> bind = initBinder(caster, target, cts, targetsInPlay, effect.getEffect(), effect.getFeatureBehaviorInProgress(), abstractApp.accessBinder_CreatureClass());


		ScriptEngine nashorn = getScriptEngine(bind);
		if (effect.getEffect().getScript() != null) {
			String call = effect.getEffect().getScript().getName() + "()";
			try {
				return runEngine(effect.getEffect().getScript().getScript() + call, nashorn);
			} catch (ScriptException e) {
				lg.error(e.getMessage());
			}
		}
		return 0;
	}

	/**
	 * Gathers targets as the other overloads do, but binds the caller's classBinder and binds
	 * inProgress.getEffectInProgress() as the effect. Results are never multiplied here.
	 */
	public Integer evalExpression(CreatureTemplate target, String expression, FeatureBehaviorInProgress inProgress, CreatureClassBinder classBinder) {
		AbstractCreatureInPlay  caster = abstractApp.accessCreature(inProgress.getCasterUIN());
		lg.debug("evalExpression - target, expression, inProgress, classBinder" +expression);
		ArrayList<CreatureInPlay> targetsInPlay = new ArrayList<>();
		ArrayList<CreatureTemplate> targets = new ArrayList<>();
		if (!inProgress.hasTargets(true)) {
			inProgress.accessTargets(true, abstractApp).forEach(t -> {
				targetsInPlay.add((CreatureInPlay)t);
				targets.add(t.getTemplate());
			});
		} else {
			inProgress.getEffectInProgresses().get(0).accessTargets(abstractApp).forEach(t -> {
				targetsInPlay.add((CreatureInPlay) t);
				targets.add(t.getTemplate());
			});
		}
		if (targetsInPlay.isEmpty()) {
			inProgress.accessTargets(false, abstractApp).forEach(t -> targetsInPlay.add((CreatureInPlay) t));
			inProgress.accessTargets(false, abstractApp).forEach(t -> targets.add(t.getTemplate()));
		}
		Map<String, Object> bind = initBinder(caster, target, targets, targetsInPlay, inProgress.getEffectInProgress(), inProgress,classBinder );

		ScriptEngine nashorn = getScriptEngine(bind);
		return processDiceAndMult(expression, false, nashorn);
	}



	/**
	 * For callers without a target: the first gathered target is bound, or a blank
	 * CreatureTemplate when there is none. Results are not multiplied.
	 */
	public Integer evalExpression(String expression, FeatureBehaviorInProgress inProgress) {
		AbstractCreatureInPlay  caster = abstractApp.accessCreature(inProgress.getCasterUIN());
		lg.debug("evalExpression - expression, inProgress" +expression);
		ArrayList<CreatureInPlay> targetsInPlay = new ArrayList<>();
		ArrayList<CreatureTemplate> targets = new ArrayList<>();
		if (!inProgress.hasTargets(true)) {
			inProgress.accessTargets(true, abstractApp).forEach(t -> {
				targetsInPlay.add((CreatureInPlay)t);
				targets.add(t.getTemplate());
			});
		} else {
			inProgress.getEffectInProgresses().get(0).accessTargets(abstractApp).forEach(t -> {
				targetsInPlay.add((CreatureInPlay) t);
				targets.add(t.getTemplate());
			});
		}
		if (targetsInPlay.isEmpty()) {
			inProgress.accessTargets(false, abstractApp).forEach(t -> targetsInPlay.add((CreatureInPlay) t));
			inProgress.accessTargets(false, abstractApp).forEach(t -> targets.add(t.getTemplate()));
		}
		CreatureTemplate target;
		if (!targets.isEmpty()) {
			target = targets.get(0);
		} else {
			target = new CreatureTemplate();
		}
		Map<String, Object> bind = initBinder(caster, target, targets, targetsInPlay, inProgress.getEffectInProgress(), inProgress, abstractApp.accessBinder_CreatureClass());

		ScriptEngine nashorn = getScriptEngine(bind);
		return processDiceAndMult(expression, false, nashorn);
	}


	/**
	 * Evaluates the given effect's action value expression. The feature's effect in progress is
	 * bound as "effect", while mult, classLevel and the Multiply switch come from the given
	 * effect.
	 */
	public Integer evalExpression(FeatureEffect effect, FeatureBehaviorInProgress inProgress) {
		lg.debug("evalExpression - effect, inProgress");
		AbstractCreatureInPlay  caster = abstractApp.accessCreature(inProgress.getCasterUIN());
		ArrayList<CreatureInPlay> targetsInPlay = new ArrayList<>();
		ArrayList<CreatureTemplate> targets = new ArrayList<>();
		if (!inProgress.hasTargets(true)) {
			inProgress.accessTargets(true, abstractApp).forEach(t -> {
				targetsInPlay.add((CreatureInPlay)t);
				targets.add(t.getTemplate());
			});
		} else {
			inProgress.getEffectInProgresses().get(0).accessTargets(abstractApp).forEach(t -> {
				targetsInPlay.add((CreatureInPlay) t);
				targets.add(t.getTemplate());
			});
		}
		if (targetsInPlay.isEmpty()) {
			inProgress.accessTargets(false, abstractApp).forEach(t -> targetsInPlay.add((CreatureInPlay) t));
			inProgress.accessTargets(false, abstractApp).forEach(t -> targets.add(t.getTemplate()));
		}
		CreatureTemplate target;
		if (!targets.isEmpty()) {
			target = targets.get(0);
		} else {
			target = new CreatureTemplate();
		}
		Map<String, Object> bind = initBinder(caster, target, targets, targetsInPlay, inProgress.getEffectInProgress(), inProgress, abstractApp.accessBinder_CreatureClass());

		// Overwrites mult and classLevel with the given effect's settings, replacing any that
		// initBinder read from the effect in progress.
		if (effect.isMultipleEffect()) {
			bind.put("mult", effect.getEffectMultiplyingSettings().getCalculatedMultipler());
			bind.put("classLevel", effect.getEffectMultiplyingSettings().getCalculatedClassLevel());
		}

		boolean mult = effect.isMultipleEffect() && effect.getEffectMultiplyingSettings().getMultApplyType().equals(MultApplyType.Multiply);
		ScriptEngine nashorn = getScriptEngine(bind);

		int retv = processDiceAndMult(effect.getActionValue().getExpression(), mult, nashorn);
		// processedExpression is refreshed by removeLocksAndEval inside processDiceAndMult only
		// when the dice produced a non-empty public text. With no dice it still holds the value
		// from an earlier evaluation.
		effect.setPublicExpression(processedExpression);

		return retv;
	}

	/**
	 * When any effect in progress reports targets, binds the first and all targets from
	 * accessTargets(true); findFirst().get() throws NoSuchElementException if that list is then
	 * empty. Without targets, the template of a new CreatureInPlay is bound as target.
	 */
	private void bindTargetlist(FeatureBehaviorInProgress inProgress, Map<String, Object> bind) {
		boolean hasTargets = false;
		for (FeatureEffectInProgress fe : inProgress.getEffectInProgresses()) {
			if (fe.hasTargets()) hasTargets = true;
		}
		if (hasTargets) {
			bind.put("target", inProgress.accessTargets(true, abstractApp).stream().findFirst().get().getTemplate());
			ArrayList<CreatureTemplate> targets = new ArrayList<>();
			inProgress.accessTargets(true, abstractApp).forEach(t -> targets.add(t.getTemplate()));
			bind.put("targets", targets);
		} else {
			AbstractCreatureInPlay temp = new CreatureInPlay();
			bind.put("target", temp.getTemplate());
		}
	}

	/**
	 * Resolves func(...) wrappers: each top-level func argument is rolled if it holds dice,
	 * evaluated recursively and substituted for its func text, and then the whole text is
	 * evaluated. A ScriptException returns the text unchanged, so a dice term survives as text.
	 * Example: "(func(1+1)d6)" resolves "(1+1)" to "2", becoming "(2d6)". That fails as
	 * JavaScript, so "(2d6)" is returned.
	 */
	private String evalFuncs(String expression, ScriptEngine engine) {
		List<String> funcEquations = parseFunctionCallArgs(expression, "func");
		for (String funcEquation : funcEquations) {
			String funcResult = "";
			// Dice inside a func argument are rolled at once, with resolve true and no
			// multiplication, which also pushes their texts onto publicExpression.
			if (funcEquation.contains("dice")) {
				funcResult = evalFuncs(processDiceEntries(funcEquation, false, true, engine),engine);
			} else if (funcEquation.contains("func")) {
				funcResult = evalFuncs(funcEquation, engine);
			} else {
				funcResult = evalFuncs(funcEquation, engine);
			}
			// String.replace swaps every identical func text for this one result.
			expression = expression.replace("func" + funcEquation, funcResult);
		}

		String eval = null;
		try {
			eval = String.valueOf(runEngine(expression, engine));
			return eval;
		} catch (ScriptException e) {
			return expression;
		}

	}

	/**
	 * Evaluates the text and converts the result with castToInt. A NumberFormatException or
	 * ArithmeticException from that conversion propagates to the caller, since only
	 * ScriptException is declared.
	 */
	private Integer runEngine(String expression, ScriptEngine engine) throws ScriptException {
		Integer eval = null;
		eval = castToInt(engine.eval(expression));
		// stringWriter is cleared after each log entry, so an entry holds only the script output
		// printed since the previous entry.
		if (abstractApp instanceof DM) {
			abstractApp.addToGameLog(new GameLogEntry(GameLogTokenFactory.buildText(stringWriter.toString(), GameLogColors.INFO), "SCRIPTS"));
			stringWriter.getBuffer().setLength(0);
		}
		return eval;
	}

	/**
	 * Each call creates a new engine, so no script state carries over between evaluations. The
	 * bindings become the engine scope, and the shared script library is evaluated before the
	 * writer is swapped. Library functions are therefore defined for every expression, and only
	 * output printed afterwards reaches stringWriter. A ScriptException from the library is logged
	 * and the engine is still returned.
	 */
	private ScriptEngine getScriptEngine(Map<String, Object> bind) {
		ScriptEngineManager manager = new ScriptEngineManager();
		ScriptEngine nashorn = manager.getEngineByName("nashorn");
		Bindings bindings = new SimpleBindings(bind);

		try {
			nashorn.setBindings(bindings, ScriptContext.ENGINE_SCOPE);
			nashorn.eval(abstractApp.accessScriptLibrary().accessScriptContext());
			stringWriter =  new StringWriter();
			nashorn.getContext().setWriter(stringWriter);
		} catch (ScriptException e) {
			lg.error(e.getMessage());
		}
		return nashorn;
	}


	/**
	 * Finds each name( token, dotted names included, and pushes the token and the text after it
	 * onto _callType and _expression. The loop afterwards pops exactly as many entries as were
	 * pushed, so both stacks end as they began.
	 */
	private void parseExpression(String expression) {
		String regex = "([.a-zA-Z0-9]+?[\\(])";
		Pattern funcPattern = Pattern.compile(regex);
		Matcher m = funcPattern.matcher(expression);
		int level = 0;
		String content = "";
		while (m.find()) {

			level++;
			String type = m.group(1);
			String callType = type.substring(0, type.length() - 1);

			content = expression.substring(m.end());

			if (type != null) _callType.push(type);
			if (content != null) _expression.push(content);
		}
		for (int loop = level; loop > 0; loop--) {
			String type = _callType.pop();
			content = _expression.pop();
		}
	}

	//Always returns the top level when evaluating expressions. Useful in finding and evaluating JS method calls
	private List<String> parseFunctionCallArgs(String expression, String functionName) {
		// For each occurrence of the name, even inside a longer word, scanning goes on to the
		// first '(' after it and collects text up to its matching ')', parentheses included.
		// Scanning resumes after that ')', so same-named calls nested inside a collected one are
		// not listed separately. With "dice", "dice(1d6)+dice(func(2)d4)" gives "(1d6)" and
		// "(func(2)d4)". An unclosed call adds nothing.
		Stack<Integer> level = new Stack<Integer>();
		List<String> params = new ArrayList<String>();

		for (int i = 0; i < expression.length(); i++) {
			if (i + functionName.length() <= expression.length() && expression.substring(i, i + functionName.length()).equals(functionName)) {
				i += functionName.length();
				for (; i < expression.length(); i++) {
					if (expression.charAt(i) == '(') {
						level.add(i);
					}
					if (expression.charAt(i) == ')') {
						// Only the ')' closing the first '(' ends the entry; inner pairs are just
						// popped.
						if (level.size() == 1) {
							String exp = expression.substring(level.pop(), i + 1);
							params.add(exp);
							break;
						} else level.pop();
					}
				}
			}
		}
		return params;
	}

	/**
	 * Resolves func calls inside dice texts and evaluates top-level JS calls while leaving the
	 * dice unrolled, so the text can be rolled later. Returns an empty string for a null
	 * expression.
	 */
	public String processRollOnceDiceExpressions(String expression, FeatureEffect effect, FeatureBehaviorInProgress inProgress) {
		AbstractCreatureInPlay  caster = abstractApp.accessCreature(inProgress.getCasterUIN());
		ArrayList<CreatureInPlay> targetsInPlay = new ArrayList<>();
		ArrayList<CreatureTemplate> targets = new ArrayList<>();
		if (!inProgress.hasTargets(true)) {
			inProgress.accessTargets(true, abstractApp).forEach(t -> {
				targetsInPlay.add((CreatureInPlay)t);
				targets.add(t.getTemplate());
			});
		} else {
			inProgress.getEffectInProgresses().get(0).accessTargets(abstractApp).forEach(t -> {
				targetsInPlay.add((CreatureInPlay) t);
				targets.add(t.getTemplate());
			});
		}
		if (targetsInPlay.isEmpty()) {
			inProgress.accessTargets(false, abstractApp).forEach(t -> targetsInPlay.add((CreatureInPlay) t));
			inProgress.accessTargets(false, abstractApp).forEach(t -> targets.add(t.getTemplate()));
		}

		CreatureTemplate target;
		if (!targets.isEmpty()) {
			target = targets.get(0);
		} else {
			target = new CreatureTemplate();
		}
		Map<String, Object> bind = initBinder(caster, target, targets, targetsInPlay, inProgress.getEffectInProgress(), inProgress, abstractApp.accessBinder_CreatureClass());
		return runRollEachTimeProessing(expression, bind);
	}

	/**
	 * Produces a plain dice text for display. After the roll-once pass, dice are rolled on a fresh
	 * engine only to fill publicExpression, and the joined public text is returned. Example:
	 * "dice(1d6)+dice(2d4)" returns "1d6+2d4".
	 */
	public String resolveToOldDiceFormat(String expression, FeatureBehaviorInProgress inProgress) {
		AbstractCreatureInPlay  caster = abstractApp.accessCreature(inProgress.getCasterUIN());
		ArrayList<CreatureInPlay> targetsInPlay = new ArrayList<>();
		ArrayList<CreatureTemplate> targets = new ArrayList<>();
		if (!inProgress.hasTargets(true)) {
			inProgress.accessTargets(true, abstractApp).forEach(t -> {
				targetsInPlay.add((CreatureInPlay)t);
				targets.add(t.getTemplate());
			});
		} else {
			inProgress.getEffectInProgresses().get(0).accessTargets(abstractApp).forEach(t -> {
				targetsInPlay.add((CreatureInPlay) t);
				targets.add(t.getTemplate());
			});
		}
		if (targetsInPlay.isEmpty()) {
			inProgress.accessTargets(false, abstractApp).forEach(t -> targetsInPlay.add((CreatureInPlay) t));
			inProgress.accessTargets(false, abstractApp).forEach(t -> targets.add(t.getTemplate()));
		}
		CreatureTemplate target;
		if (!targets.isEmpty()) {
			target = targets.get(0);
		} else {
			target = new CreatureTemplate();
		}

		Map<String, Object> bind = initBinder(caster, target, targets, targetsInPlay, inProgress.getEffectInProgress(), inProgress, abstractApp.accessBinder_CreatureClass());
		String expr = runRollEachTimeProessing(expression, bind);
		// The rolled text itself is discarded; this call matters for the dice texts it pushes.
		processDiceEntries(expr, false, true, getScriptEngine(bind));
		return processPublicExpression();
	}

	/**
	 * Like the overload taking an effect: dice stay as text, while inner func calls and top-level
	 * JS calls are resolved.
	 */
	public String processRollOnceDiceExpressions(String expression, FeatureBehaviorInProgress inProgress) {
		AbstractCreatureInPlay  caster = abstractApp.accessCreature(inProgress.getCasterUIN());
		ArrayList<CreatureInPlay> targetsInPlay = new ArrayList<>();
		ArrayList<CreatureTemplate> targets = new ArrayList<>();

		if (!inProgress.hasTargets(true)) {
			inProgress.accessTargets(true, abstractApp).forEach(t -> {
				targetsInPlay.add((CreatureInPlay)t);
				targets.add(t.getTemplate());
			});
		} else {
			inProgress.getEffectInProgresses().get(0).accessTargets(abstractApp).forEach(t -> {
				targetsInPlay.add((CreatureInPlay) t);
				targets.add(t.getTemplate());
			});
		}
		if (targetsInPlay.isEmpty()) {
			inProgress.accessTargets(false, abstractApp).forEach(t -> targetsInPlay.add((CreatureInPlay) t));
			inProgress.accessTargets(false, abstractApp).forEach(t -> targets.add(t.getTemplate()));
		}
		CreatureTemplate target;
		if (!targets.isEmpty()) {
			target = targets.get(0);
		} else {
			target = new CreatureTemplate();
		}
		Map<String, Object> bind = initBinder(caster, target,targets, targetsInPlay, inProgress.getEffectInProgress(), inProgress, abstractApp.accessBinder_CreatureClass());
		return runRollEachTimeProessing(expression, bind);
	}

	/**
	 * Dice go first with resolve false, so each dice(...) text stays in place with its func parts
	 * replaced by values. JS calls come next and skip any top text containing dice. Example:
	 * "dice(func(1+1)d6)+bonus()" becomes "dice(2d6)+" followed by bonus()'s value.
	 */
	private String runRollEachTimeProessing(String expression, Map<String, Object> bind) {
		ScriptEngine nashorn = getScriptEngine(bind);
		if (null == expression) return "";
		expression = processDiceEntries(expression, false, false, nashorn);
		lg.debug("Called from rollEachTimeProcessing (not always used)");
		expression = processJSFunctionCalls(expression, false, nashorn);
		return expression;
	}

	/**
	 * Runs all three stages on one engine so they share the bindings and library functions. Dice
	 * are rolled and, with mult, multiplied and locked; remaining top-level calls are evaluated;
	 * then lock markers are removed and the text is evaluated to an int.
	 */
	private Integer processDiceAndMult(String expression, boolean mult, ScriptEngine nashorn) {
		expression = processDiceEntries(expression, mult, true, nashorn);
		lg.debug("[processDiceEntries] " + expression);
		
		lg.debug("(before process JS) Expression is " + expression);
		
		expression = processJSFunctionCalls(expression, mult, nashorn);
		lg.debug("[processJSFunctionCalls] " +expression);

		return removeLocksAndEval(expression, nashorn);
	}

	/**
	 * Evaluates each top-level call found by findTopFunctions unless its text contains lock or
	 * dice. With mult, the call is evaluated times mult and wrapped in lock(...) so it is not
	 * multiplied again; without it the value is substituted directly. String.replace puts one
	 * value into every identical occurrence. A ScriptException leaves that call's text in place.
	 */
	private String processJSFunctionCalls(String expression, boolean mult, ScriptEngine nashorn ) {
		lg.debug("START PROCESS JS MATH EQUATION  " + expression);
		List<String> tops = findTopFunctions(expression);
		for (String top : tops) {
			if (top.contains("lock")) {

			} else if (top.contains("dice")){

			}else {
				try {
					String eval = "0";
					if (mult) {
						lg.debug("JSMult " + top + " * " + "mult");
						eval = String.valueOf(runEngine(top + "*" + "mult", nashorn));
						expression = expression.replace(top, "lock("+eval+")");
						lg.debug("JSExpr " + expression);
					} else {
						eval = String.valueOf(runEngine(top, nashorn));
						expression = expression.replace(top, eval);
					}
				} catch (ScriptException e) {
					e.printStackTrace();
				}
			}
		}
		return expression;
	}

	/**
	 * Processes the top-level dice(...) argument texts right to left, which pushes them onto
	 * publicExpression so that popping later yields left-to-right order. func parts inside a dice
	 * text are evaluated first, and with mult the dice counts and constants are multiplied. With
	 * resolve false the dice text is only rewritten in place, and nothing is rolled or pushed.
	 */
	private String processDiceEntries(String expression, boolean mult, boolean resolve, ScriptEngine nashorn) {
		List<String> diceEquations = parseFunctionCallArgs(expression, "dice");
		Collections.reverse(diceEquations);
		for (String diceEquation : diceEquations) {
			String rollResult = expression;
			if (diceEquation.contains("func")) {
				rollResult = evalFuncs(diceEquation, nashorn);
			} else {
				rollResult = diceEquation;
			}

			if (mult) {
				lg.debug("DiceMult " + rollResult.substring(1, rollResult.length()-1));
				rollResult = multDiceEquation(nashorn, rollResult);
				lg.debug("RollResult after Multiply is "+ rollResult);
			}

			if (resolve) {
				Dice dice = new Dice();
				DieRollParser rollParser = null;
				ArrayList<Dice> rolls = new ArrayList<>();

				try {
					// ParseDice is tried first. A DiceFormatException falls back to DieRollParser,
					// whose parse tree is evaluated below when no Dice were produced.
					rolls = dice.ParseDice(rollResult);
				} catch (DiceFormatException e) {
					rollParser = new DieRollParser(rollResult);
				}

				// Zero-count dice terms are dropped from the public text only, so "(2d6+0d4)" is
				// recorded as "(2d6)". "10d6" also contains "0d" but is kept, because the pattern
				// needs a sign or the start of the text right before the 0.
				if (!rollResult.toLowerCase().contains("0d")) {
					publicExpression.push(rollResult);
				} else {
					String  regex = "((?:[+-])0(?:[dD])\\d*)|^0(?:[dD])\\d*";
					String rr = rollResult;
					rr = rr.replaceAll(regex, "");
					lg.debug("pushing rr as " + rr );
					publicExpression.push(rr);
				}
				boolean showRolls = Rules.getInstance().getAbstractApp().accessPreferences().accessBoolean("showRolls");

				lg.debug("rollparser before " + rollResult);
				if (!rolls.isEmpty()) {
					lg.debug("Using dice method");
					int rollValue = 0;
					// Each Dice entry is rolled on a copy, and the totals are added into one
					// number.
					for (Dice roll : rolls){
                        Dice r = new Dice(roll);
                        Dice.RollResult result = r.roll();
                        rollValue += result.total();
					}

					rollResult = String.valueOf(rollValue);
				} else {
					lg.debug("Using roll parser");
					rollResult = rollParser.getTree().eval().toString();
				}
				lg.debug("rollparser after " + rollResult);

				// A multiplied roll is wrapped in lock(...) so processJSFunctionCalls skips it and
				// it is not multiplied twice; removeLocksAndEval strips the marker later.
				if (mult) rollResult = "lock("+rollResult+")";
				
				// Only the first matching occurrence is replaced, so two identical dice texts
				// such as "dice(1d6)" each get their own roll.
				expression = expression.replaceFirst(Pattern.quote("dice" + diceEquation), Matcher.quoteReplacement(rollResult));
			} else {
				expression = expression.replace("dice" + diceEquation, "dice" + rollResult);
			}
		}
		return expression;
	}

	/**
	 * Multiplies every number in a dice text by the bound mult while keeping dice sides, so with
	 * mult 2 "(1d6+1)" becomes "(2d6+2)". Each match yields an optional parenthesis, operator,
	 * count and d-with-sides, so that example matches "(" with "1d6", then "+1", then ")".
	 * Whitespace is removed first, and characters matching none of the groups are dropped. mult
	 * falls back to 1 if evaluating it throws a ScriptException.
	 */
	private String multDiceEquation(ScriptEngine nashorn, String rollResult) {
		int multiplier =1;
		try {
			multiplier = Integer.valueOf(runEngine("mult", nashorn));
		} catch (ScriptException e) {
		}

		lg.debug("found multiplier of " + multiplier);

		Pattern p = Pattern.compile("([()])?([-+/*])?([0-9]*)?([d][0-9]*)?");
		rollResult = rollResult.replaceAll("\\s+","");
		lg.debug("whitespace trimmed rollResult " + rollResult);

		Matcher m = p.matcher(rollResult);

		ArrayList<String> results = new ArrayList<>();
		while (m.find()) {
			String item = "";
			if (m.group(1) != null && !m.group(1).isEmpty()) {
				item += m.group(1);
			}
			if (m.group(2) != null && !m.group(2).isEmpty()) {
				item += m.group(2);
			}
			if (m.group(3) != null && !m.group(3).isEmpty()) {
				item += String.valueOf(Integer.valueOf(m.group(3)) * multiplier);
			}
			if (m.group(4) != null && !m.group(4).isEmpty()) {
				item += m.group(4);
			}
			results.add(item);
		}

		String retv ="";
		for (int i =0; i < results.size(); i++) {
			retv += results.get(i);
		}
		lg.info("MULT DICE RESULT " + retv);
		return retv;
	}

	/**
	 * Pops every entry, emptying the stack, and joins them. It then turns adjacent groups into a
	 * sum and removes all parentheses and a trailing plus. Example: "(1d6)" then "(2d4)" join to
	 * "(1d6)(2d4)", become "(1d6+2d4)" and then "1d6+2d4". processedExpression is updated only for
	 * a non-empty result.
	 */
	private String processPublicExpression() {
		String retv = "";

		while (!publicExpression.isEmpty()) {
			retv += publicExpression.pop();
		}

		retv = retv.replaceAll("\\)\\(", "+");
		retv = retv.replaceAll("\\(","");
		retv = retv.replaceAll("\\)","");
		retv = retv.replaceAll("\\+$", "");

		if (!retv.isEmpty()) {
			processedExpression = retv;
		}
		return retv;
	}

	/**
	 * Removing the text lock leaves its parentheses, so "lock(9)+lock(4)" evaluates as "(9)+(4)",
	 * giving 13. The public text is collected first, which empties publicExpression for the next
	 * evaluation. A ScriptException yields 0.
	 */
	private int removeLocksAndEval(String expression, ScriptEngine nashorn) {
		expression = expression.replaceAll("lock", "");
		processPublicExpression();

		try {
			return runEngine(expression, nashorn);
		} catch (ScriptException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * With mult, splits the text at arithmetic operators and, through the engine, multiplies by
	 * mult each piece that is neither an operator nor holds a lock. With mult 3, "2+lock(5)"
	 * becomes "6+lock(5)". A piece whose evaluation throws a ScriptException is left out of the
	 * result, and without mult the text is returned unchanged.
	 */
	private String multiplyNotLockedValues(String expression, boolean mult, ScriptEngine nashorn) {
		if (mult) {
			String[] split = splitKeepDelimiter(expression, "[-+*/]");
			StringBuilder builder = new StringBuilder(64);
			for (String val : split) {
				if (!val.contains("lock") && !val.matches("[-+*/]")) {
					try {
						builder.append(String.valueOf(runEngine(val + "*" + "mult", nashorn)));
					} catch (ScriptException e) {
						e.printStackTrace();
					}
				} else {
					builder.append(val);
				}
			}
			return builder.toString();
		}
		return expression;
	}

	/**
	 * Collects top-level call texts: any letter starts a scan that runs to the ')' matching the
	 * first '(' after it, and the entry spans from that letter. "dice(2d6)+bonus()" yields
	 * "dice(2d6)" and "bonus()". Text without its own parentheses joins the next call, so
	 * "mult+bonus()" yields the single entry "mult+bonus()".
	 */
	private List<String> findTopFunctions(String expression) {
		Stack<Integer> level = new Stack<Integer>();
		List<String> params = new ArrayList<String>();

		for (int i = 0; i < expression.length(); i++) {
			if (Character.isLetter(expression.charAt(i))) {
				int methodStart = i;
				for (; i < expression.length(); i++) {
					if (expression.charAt(i) == '(') {
						level.add(i);
					}
					if (expression.charAt(i) == ')') {
						if (level.size() == 1) {
							String exp = expression.substring(methodStart, i + 1);
							params.add(exp);
							level.pop();
							break;
						} else level.pop();
					}
				}
			}
		}
		return params;
	}
}
