/*
 * Shows one-off help hints of a given type. Their text is loaded once from res/<type>Hints.xml.
 * The keys the user has chosen to hide are kept in a set loaded from and saved to
 * user/<type>HintMemory.dat. Both paths are relative to the working directory. triggerHint skips
 * hidden or unknown keys and hands dialog creation to the event thread. suppressHint and
 * resetSuppressionList rewrite the memory file after each change.
 */
package com.calsatro.d20.common.hints;

import com.calsatro.common.threading.SafeRunnable;
import com.calsatro.d20.LAF;
import com.calsatro.d20.common.D20LF;
import com.calsatro.d20.common.util.XML;
import com.lorbenix.common.logging.LoggingManager;

import java.awt.Component;
import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class HintsManager {
	private final File userDir = new File("user");
	private final ConcurrentHashMap<String, String> hints;
	private final Set<String> suppressed;
	private final String type;
	/**
	 * Fallback parent for hint dialogs when no parent is given.
	 */
	private JComponent anchor;

	public HintsManager(JComponent anchor, String type) {
		this.type = type;
		this.hints = loadHints(hintsFile());
		this.suppressed = loadMemory();
		this.anchor = anchor;
	}

	String accessType() {
		return this.type;
	}


	public void assignAnchor(JComponent c) {
		this.anchor = c;
	}

	private File hintsFile() {
		return new File("res/" + this.type + "Hints.xml");
	}

	private File memoryFile() {
		return new File(this.userDir, this.type + "HintMemory.dat");
	}

	/**
	 * Reads every element in the document. Elements with no attributes, such as a bare root, are
	 * skipped, and a repeated key overwrites the earlier message. If an element has attributes but
	 * lacks key or msg, the null lookup throws. That drops the whole map, as do a parse error and
	 * a missing file, and an empty map means every triggerHint returns false.
	 */
	private static ConcurrentHashMap<String, String> loadHints(File from) {
		if (from.exists()) {
			try {
				Document doc = parseXml(from);
				doc.getDocumentElement().normalize();

				NodeList nList = doc.getElementsByTagName("*");
				ConcurrentHashMap<String, String> ref = new ConcurrentHashMap<>();
				for (int temp = 0; temp < nList.getLength(); temp++) {
					Node nNode = nList.item(temp);
					if (nNode.hasAttributes()) {
						NamedNodeMap nnm = nNode.getAttributes();
						String key = nnm.getNamedItem("key").getNodeValue();
						String msg = nnm.getNamedItem("msg").getNodeValue();
						ref.put(key, msg);
					}
				}

				return ref;
			} catch (Exception e) {
				LoggingManager.warn(HintsManager.class, "Failed to parse Document.", e);
			}
		}
		else {
			LoggingManager.warn(HintsManager.class, "No hints file found at: " + from);
		}

		LoggingManager.debug(HintsManager.class, "Returning empty hint map.");
		return new ConcurrentHashMap<>();
	}

	@SuppressWarnings("unchecked")
	private Set<String> loadMemory() {
		File dotdat = memoryFile();
		if (dotdat.isFile()) {
			try {
				return (Set<String>) XML.fromXML(dotdat);
			} catch (Exception e) {
				LoggingManager.warn(HintsManager.class, "Failed to decode memory", e);
			}
		}
		LoggingManager.debug(HintsManager.class, "Returning empty memory.");
		return new HashSet<>();
	}


	private static Document parseXml(File xmlFile) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities or DTDs
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		return db.parse(xmlFile);
	}

	/**
	 * Checks suppression first, then the message. It returns true once the dialog is queued, not
	 * once it is shown.
	 */
	public boolean triggerHint(String key, Component parent) {
		if (isSuppressed(key)) return false;

		String msg = this.hints.get(key);
		if (null == msg) {
			LoggingManager.severe(HintsManager.class, "No message for key: " + key);
			return false;
		}

		if (null == parent) {
			parent = this.anchor;
		}

		D20LF.swingSafe(new TriggerHintLogic(key, parent), false);
		return true;
	}

	public boolean triggerHint(String key) {
		return triggerHint(key, this.anchor);
	}

	/**
	 * Tries the keys in a shuffled copy until one is shown. It returns false when the map is empty
	 * or every key is suppressed.
	 */
	public boolean triggerRandomHint() {
		List<String> keys = new ArrayList<>(this.hints.keySet());
		Collections.shuffle(keys);
		for (String key : keys) {
			if (triggerHint(key))
				return true;
		}
		return false;
	}

	public boolean isSuppressed(String key) {
		return this.suppressed.contains(key);
	}

	public void suppressHint(String key, boolean doSuppress) {
		// This call is rejected off the event thread; the suppressed set is a plain HashSet.
		D20LF.throwIfNotEventThread();

		if (doSuppress)
			this.suppressed.add(key);
		else
			this.suppressed.remove(key);

		// Saved right away, so the choice lasts across runs.
		saveMemory();
	}

	private void saveMemory() {
		try {
			XML.toXML(this.suppressed, memoryFile());
		} catch (Exception e) {
			LoggingManager.warn(HintsManager.class, "Failed to encode memory", e);
		}
	}

	public void resetSuppressionList() {
		this.suppressed.clear();
		saveMemory();
	}

	/**
	 * Loaded once, when the class is first initialised, and shared by all hint dialogs.
	 */
	private static final Image helpIcon = LAF.Icons.HELP.getImage();

	private class TriggerHintLogic extends SafeRunnable {
		private final String key;
		private final Component component;

		private TriggerHintLogic(String key, Component c) {
			super(TriggerHintLogic.class.getName() + " for " + key);
			this.key = key;
			this.component = c;
		}

		@Override
		protected void safeRun() {
			// The message is looked up again when the task runs on the event thread.
			HintWRP wrp = HintWRP.build(HintsManager.this, this.key, HintsManager.this.hints.get(this.key));
			JDialog hintDialog = wrp.buildDialog(this.component);
			try {
				hintDialog.setIconImage(helpIcon);
			} catch (Exception e) {
				LoggingManager.warn(TriggerHintLogic.class, "Failed to setIconImage", e);
			}
			hintDialog.setVisible(true);
		}
	}
}
