/*
 * Reads HTML export files from a directory tree, parses each line with Jsoup and turns the lines
 * into named entries, which addToLibrary then stores as spells, traits or items. Heading lines,
 * found by CSS class markers in the raw HTML, start a new entry; other lines are cleaned and
 * appended to the current entry's description. The pending entry, its name, its description and
 * the open-traits flag are fields, so this state carries from line to line and from file to file.
 * An entry is moved into the name-keyed map when the next heading starts or when a file ends.
 * parse runs the directory walk first and then addToLibrary, whose branch depends on the type of
 * the last stored entry.
 */
package com.ralvavia.temp_extraction.plugin.feature.util.file.parser;

import com.ralvavia.temp_extraction.plugin.feature.model.FeatureBehavior;
import com.ralvavia.temp_extraction.plugin.feature.model.trigger.FeatureTrigger;
import com.ralvavia.temp_extraction.plugin.feature.model.usage.FeatureUsage;
import com.evrenix.jfx.thread.JFXThread;
import com.calsatro.d20.common.Rules;
import com.calsatro.d20.common.game.spell.GenericSpell;
import com.calsatro.d20.common.game.trait.GenericTrait;
import com.calsatro.d20.common.item.ItemTemplate;
import com.calsatro.d20.dm.DM;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Cleaner;
import org.jsoup.safety.Whitelist;

public class PF2ContentParser {

  /**
   * _mode keeps the type given to the constructor for the whole run, while _type is overwritten by
   * each heading and finally by the last stored entry's type.
   */
  private String _source, _startTag, _type, _mode;
  private Document doc;
  private Document clean;
  /**
   * Entries are keyed by name, so a later entry with the same name replaces the earlier one, and
   * iteration follows the names' sort order.
   */
  private TreeMap<String, TreeMap<String, String>> things = new TreeMap<>();
  /**
   * Null until the first heading; after that it always holds the entry being built.
   */
  private TreeMap<String, String> thing = null;
  private String name = "";
  private String description = "";
  /**
   * True while trait lines are being joined into one paragraph that is still open.
   */
  private boolean traits = false;
  private boolean _test = false;

  private int parserCount = 0;

  public PF2ContentParser(String source, String startTag, String type, boolean test) {
    this._source = source;
    this._startTag = startTag;
    this._type = type;
    this._mode = type;
    this._test = test;
    this.name = "";
    // Only _type falls back to "feature"; _mode keeps the value that was passed in.
    if (this._type == null) {
      this._type = "feature";
    }
  }

  /**
   * Returns false only when reading throws IOException; parser's own boolean results are ignored.
   */
  public boolean parse() {
    try {
      this.readFilesFromDir((File) null);
      this.addToLibrary();
      return true;
    } catch (IOException e) {
      System.out.println("[PF2SpellParseFile] failed to parse source " + this._source);
      return false;
    }
  }

  /**
   * Subdirectories are walked recursively and each regular file's lines go to parser.
   */
  public void readFilesFromDir(File folder) throws IOException {
    String ext = ".html";
    List<String> lines = null;

    if (folder == null) {
      folder = new File(_source);
    }

    for (File fileEntry : folder.listFiles()) {
      if (fileEntry.isFile()) {
        System.out.println(fileEntry.getPath());
        // Files.readAllLines(Path) decodes the file as UTF-8.
        lines = Files.readAllLines(Paths.get(fileEntry.getPath()));
        parser(lines);
      } else if (fileEntry.isDirectory()) {
        readFilesFromDir(fileEntry);
      }
    }


  }

  /**
   * A null list makes it read _source as a single file.
   */
  public boolean parser(List<String> lines) throws IOException {

    if (lines == null) {
      lines = Files.readAllLines(Paths.get(_source));
    }

    // The cleaned copy keeps only simple text tags plus p and span and loses class attributes, so
    // every class test below checks the raw doc instead.
    Whitelist wl = Whitelist.simpleText();
    wl.addTags("p", "span");
    Cleaner cleaner = new Cleaner(wl);


    for (String line : lines) {
      // Turning the tab entity into "^" before parsing keeps a marker between the name and the
      // type and level in heading text.
      line = line.replace("&#9;", "^");
      doc = Jsoup.parse(line);
      clean = cleaner.clean(doc);

      if (doc.body().text().trim().isEmpty()) {
        continue;
      }

      // In item-simple mode a line carrying both classes starts a new item, and its CharOverride-1
      // span holds the name.
      if (this._mode.equalsIgnoreCase("item-simple") && doc.body().html().contains("CharOverride-1") && doc.body().html().contains("Body-indent")) {

        // The previous entry is stored with its description before the new one replaces it.
        if (thing != null) {
          thing.put("description", description);
          things.put(name, thing);
          name = "";
          parserCount++;
        }

        name = doc.body().getElementsByClass("CharOverride-1").text().trim();
        // Drops the final character when the name ends with a colon, e.g. "Rope:" becomes "Rope".
        if (name.endsWith(":")) {
          name = name.substring(0, name.length() - 1);
        }
        thing = new TreeMap<>();
        description = "";
        traits = false;
        // Simple items always get type "item" and level "0".
        _type = "item";

        String text = doc.body().text();
        int idx = text.indexOf("^");
        String level = "0";


        thing.put("name", name);
        thing.put("level", level);
        thing.put("type", _type);
        System.out.println("[SIMPLE-" + _type + "]" + name + " [" + _type + " " + level + "]");

      } else if (doc.body().html().contains("Stat-H1")) {

        if (thing != null) {
          thing.put("description", description);
          things.put(name, thing);
          name = "";
          parserCount++;
        }

        thing = new TreeMap<>();
        description = "";
        traits = false;

        String text = doc.body().text();
        int idx = text.indexOf("^");
        String type;
        String level = "0";

        // With no "^", or with "^" first, the entry gets no name, level or type keys and stays
        // under the current name, which is "" after a flush; addToLibrary skips blank keys.
        if (idx > 0) {
          name = text.substring(0, idx).trim();
          type = text.substring(idx + 1);
          // All non-digits are removed, so several numbers join together: "Item 1 to 2" gives
          // level "12".
          level = type.replaceAll("\\D+", "").trim();
          type = type.replaceAll("[^a-zA-Z\\s]+", "").trim();
          _type = type;
          thing.put("name", name);
          thing.put("level", level);
          thing.put("type", _type);
          System.out.println("[COMPLEX-" + _type + "]" + name + " [" + _type + " " + level + "]");
          description += "<h2>" + name + " (" + _type + " " + level + ")</h2>";
        }
        // Heading lines never reach the description beyond the h2 built above.
        continue;
      }


      String out = clean.body().html();

      if (out.isEmpty()) {
        continue;
      }

      // The first trait line opens a paragraph with a "Traits:" label and leaves it unclosed;
      // later ones are appended after commas. The lines "Evocation" and "Fire" give
      // "<p><strong>Traits:</strong> Evocation, Fire" until the next non-trait line closes it.
      if (doc.body().html().contains("Stat-Traits") || doc.body().html().contains("Table-Straits") || doc.body().html().contains("Table-Traits")) {

        if (!traits) {
          out = out.replace("<p>", "<p><strong>Traits:</strong> ").replace("</p>", "");
        } else {
          out = out.replace("<p>", ", ").replace("</p>", "");
        }

        description += out;
        traits = true;
        continue;
      }

      if (traits) {
        description += "</p>";
        traits = false;
      }
      // Spans become strong text, and a colon is put before the closing tag unless the line
      // already contains the entry name followed by a colon.
      if (doc.body().html().contains("<span")) {
        out = out.replace("span", "strong");

        if (out.contains(name + ":"))
          out = out.replace("</strong>", "</strong>");
        else
          out = out.replace("</strong>", ":</strong>");

        description += out.replace("^", " ");

      } else {

        description += out.replace("^", " ");
      }

    }

    // With nothing stored yet and no pending entry, this returns false.
    if (things.size() <= 0 && thing == null) return false;

    // The last entry has no following heading, so it is stored here.
    if (thing != null) {
      thing.put("description", description);
      things.put(name, thing);
      name = "";
      parserCount++;
    }

    // Whichever entry was pending last sets _type, and that type decides how every stored entry is
    // handled.
    _type = thing.get("type") != null ? thing.get("type") : "";

    System.out.println(things.size());
    System.out.println("PARSERCOUNT = " + parserCount);
    return true;
  }

  /**
   * Does nothing in test mode. The branch is chosen by _type without regard to case; "feature" and
   * any type not listed add nothing.
   */
  public void addToLibrary() {
    if (_test) {
      return;
    }
    DM app = (DM) Rules.getInstance().getAbstractApp();
    int addedToLibrary = 0;
    System.out.println("Adding " + _type + " elements");
    if (_type.equalsIgnoreCase("spell") || _type.equalsIgnoreCase("focus") || _type.equalsIgnoreCase("ritual") || _type.equalsIgnoreCase("cantrip")) {

      List<FeatureBehavior> spellList = new ArrayList<>();
      things.forEach((k, v) -> {
        if (k.trim().isEmpty()) return;
        // Levels hold only digits here, but Byte.parseByte throws for values above 127, such as
        // "128".
        byte l = 0;
        if (v.get("level") != null) {
          if (!v.get("level").isEmpty()) l = Byte.parseByte(v.get("level"));
        }
        FeatureBehavior fb = app.accessFeatureBehaviorLibrary().buildDefaultBehavior("Spell");
        fb.setFeatureUsage(new FeatureUsage());
        fb.setFeature(new GenericSpell());
        if (fb != null) {
          System.out.println("creating thing " + k);
          fb.setName(v.get("name"));
          fb.getFeature().setFeatureName(v.get("name"));
          fb.getFeature().setLevel(l);
          fb.getFeature().setCost(1);
          fb.getFeatureUsage().setActionWord("Casts");
          fb.setGroup("Pathfinder 2 Core");
          fb.getFeatureUsage().setDescription(v.get("description"));
          fb.getFeatureUsage().setNotes("Imported from Pathfinder 2 Core Rules");
          fb.setEnabled(true);
          spellList.add(fb);
        }
      });
      // All spells are handed to storage in one batch inside JFXThread.runSafe, and any exception
      // is only printed.
      JFXThread.runSafe(() -> {
        try {
          if (!spellList.isEmpty()) app.accessFeatureBehaviorLibrary().addToStorage(spellList);
          System.out.println("Added " + spellList.size() + " to the library");
        } catch (Exception e) {
          System.out.println(e);
        }
      });

    } else if (_type.equalsIgnoreCase("feature")) {

    } else if (_type.equalsIgnoreCase("feat") || _type.equalsIgnoreCase("background")) {

      List<FeatureTrigger> traitList = new ArrayList<>();
      things.forEach((k, v) -> {
        if (k.trim().isEmpty()) return;
        byte l = 0;
        if (v.get("level") != null) {
          if (!v.get("level").isEmpty()) l = Byte.parseByte(v.get("level"));
        }
        System.out.println("working with thing " + k);
        GenericTrait trait = new GenericTrait();
        // The trait is named by the map key, and all three description fields get the same HTML.
        trait.setName(k);
        trait.setTab(v.get("type"));
        trait.setLongDescription(v.get("description"));
        trait.setDescription(trait.getLongDescription());
        trait.setShortDescription(trait.getLongDescription());
        trait.setSource("Pathfinder 2 Core");
        trait.setProduct("Pathfinder 2 Core");
        trait.setLevel(l);
        trait.setEnabled(true);
        traitList.add(trait);
      });

      JFXThread.runSafe(() -> {
        try {
          if (!traitList.isEmpty()) app.accessFeatureTriggerLibrary().addToStorage(traitList);
        } catch (Exception e) {
          System.out.println(e);
        }
      });
    } else if (_type.equalsIgnoreCase("item") || _type.equalsIgnoreCase("rune") || _type.equalsIgnoreCase("snare")) {

      List<FeatureTrigger> itemList = new ArrayList<>();
      things.forEach((k, v) -> {
        if (k.trim().isEmpty()) return;
        byte l = 0;
        if (v.get("level") != null) {
          if (!v.get("level").isEmpty()) l = Byte.parseByte(v.get("level"));
        }
        System.out.println("working with thing " + k);
        ItemTemplate item = new ItemTemplate();
        item.setName(k);
        item.setDescription(v.get("description"));
        item.assignInfo(v.get("description"));
        // A plain substring test; "held in 2 hands" also matches the second check, and if both
        // phrases appear, "2-hand" is set last and wins.
        if (v.get("description").contains("held in 1 hand"))
          item.assignAmmunitionType("1-hand");
        if (v.get("description").contains("held in 2 hand"))
          item.assignAmmunitionType("2-hand");
        item.assignName(item.getName());
        item.setTab("item");
        item.setSource("Pathfinder 2 Core");
        item.setProduct("Pathfinder 2 Core");
        item.setLevel(l);
        item.setEnabled(true);
        itemList.add(item);
      });

      JFXThread.runSafe(() -> {
        try {
          if (!itemList.isEmpty()) app.accessFeatureTriggerLibrary().addToStorage(itemList);
        } catch (Exception e) {
          System.out.println(e);
        }
      });
    }
  }

}
