/*
 * Reads the BackerKit add-on spreadsheet and appends promises for each purchased add-on to the
 * order's existing promise list in the parser output. processLine needs a username and a promise
 * list already stored under the row's order key. It hands the row to parseAddOns, which walks the
 * add-on and response columns in step. Each description is checked against the license phrases
 * first, then against the marketplace table, and each answered row also gets one free content item
 * for the backer. Descriptions that match nothing are collected in a static set, which
 * recognizeEndOfData reports once at the end.
 */
package com.calsatro.d20.backerkit;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.common.live.content.product.AddGuestSeatsProduct;
import com.calsatro.d20.common.live.content.product.FullLicenseProduct;
import com.calsatro.d20.common.live.content.product.MarketplaceContentProduct;
import com.calsatro.d20.common.live.content.product.PlayerLicenseProduct;
import com.calsatro.d20.common.live.content.product.UpgradePlayerLicenseProduct;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class BackerKitAddOnParser extends BackerKitParser {


	private static final Logger LOG = Logger.getLogger(BackerKitAddOnParser.class);

	/**
	 * Filled only by processMarketplace on a miss, which parseAddOns reaches only after every
	 * license phrase has failed, so it holds exactly the descriptions logged as unrecognized.
	 * Being static, it accumulates across all rows and instances, and a set keeps each description
	 * once.
	 */
	private static Set<String> unrecognizedAddOns = new HashSet<String>();

	@Override
	protected File defineInputFile() {
		return BackerKitCommon.relativeFile("backerkit-addon.xls");
	}

	@Override
	protected Column[] defineColumns() {
		// Only the key and contact columns are declared here; the response and add-on columns are
		// read directly through RESPONSES_COLUMN and ADDONS_COLUMN in parseAddOns.
		return new Column[]{_colGUID, _colName, _colEmail};
	}

	/**
	 * Its text equals the GenCon key in PRODUCT_CONTENT_MAP, so passing it to processMarketplace
	 * resolves to that row's four content items.
	 */
	static final String GENCONCONTENT = "GenCon 2014 Content Pack";

	/**
	 * Pipe-separated content identifiers, each shared by two table rows; processMarketplace splits
	 * them on "|" into one promise per identifier.
	 */
	private static final String
		ARCKNIGHT_MAPS = "ArcKnight/Graveyard Set|ArcKnight/Guard Post Map Pack|ArcKnight/Highland Home Map Pack|ArcKnight/River/Bridge Map Pack|ArcKnight/Wooden Tall Ship Map Pack|ArcKnight/Colosseun Map Pack|ArcKnight/Winding Caverns|ArcKnight/Cobblestone City|ArcKnight/Graystone Castle",

		MONKEYBLOOD_MAPS = "MonkeyBlood Design/Doom Pits of Skulric Wolfblood|MonkeyBlood Design/Lair of the Bloody Fist|MonkeyBlood Design/Tomb of the Wise One|MonkeyBlood Design/The Slime Chambers of Gebbellurd|MonkeyBlood Design/Staff of the Last Hill Chief|MonkeyBlood Design/Inn on the Kings Road|MonkeyBlood Design/River Hideout near Woodedge|MonkeyBlood Design/Retreat in the Kal Orda Heights|MonkeyBlood Design/Inside the Dragon's Mind|MonkeyBlood Design/Breeding Pools in the Swamps of Arngor|MonkeyBlood Design/Bridges over the River Terbulous|MonkeyBlood Design/Heralds Hall|MonkeyBlood Design/Outpost Beneath Mount Krazhak|MonkeyBlood Design/Caverns in the Myrkwall|MonkeyBlood Design/Tomb of Cartiogabolus|MonkeyBlood Design/Sewers of Greyport|MonkeyBlood Design/Hidden Shrine of the Underlord|MonkeyBlood Design/Under Temple near Mephisto|MonkeyBlood Design/Tower of the Black Tooth|MonkeyBlood Design/Jungle Temples of  H'sst Akal|MonkeyBlood Design/Skye Rock|MonkeyBlood Design/Stonebridge|MonkeyBlood Design/Treetops of Sythe|MonkeyBlood Design/Corporate Offices";

	/**
	 * Column 0 is the exact add-on description and column 1 a pipe-separated list of content
	 * identifiers. Matching is case-sensitive equality, so a description with a spelling
	 * difference misses its row. A bundle row fans out: "Devin Night Tokens 5-Pack" yields five
	 * promises, the same five the individual rows give.
	 */
	private static final String[][] PRODUCT_CONTENT_MAP = new String[][]{
		// DISC SIDEBOXES
		{"Pathfinder Bestiary", "MindGene/Paizo/Bestiary/Bestiary1"},
		{"3.5 Monster Manual", "CalsaTro/Monster Manual/MM1"},
		{"Kobold's Revenge and d20Pro's Deathmatch", "CalsaTro/Kobolds' Revenge 1|CalsaTro/d20Pro Deathmatch"},

		// BASE ART KIT
		{"Fantasy RPG Base Art Kit", "Raymond/Base|Raymond/GM base Fantasy art kit - items|Raymond/GM base Fantasy art kit - NPC|Raymond/GM base Fantasy art kit - Structure tiles|Raymond/GM base Fantasy art kit - terrains"},

		// TOKEN PACKS
		{"Devin Night's Dragonkin", "Devin Night/DragonKin400"},
		{"Devin Night's Wild West Pack 1", "Devin Night/TP54_WildWest"},
		{"Devin Night's Modern Tokens 1", "Devin Night/TP31_Modern1_400"},
		{"Devin Night's Steampunk", "Devin Night/TP56_Steampunk"},
		{"Devin Night's Weapons Pack 1", "Devin Night/WeaponsPack1(KS)"},
		{"Devin Night Tokens 5-Pack", "Devin Night/DragonKin400|Devin Night/TP54_WildWest|Devin Night/TP31_Modern1_400|Devin Night/TP56_Steampunk|Devin Night/WeaponsPack1(KS)"},

		// GENCON
		{"GenCon 2014 Content Pack", "GenCon2014/Tiles|The Crawl/TheCloakAndStagger|Mesa Mundi/The Crawl II|Mesa Mundi/The Crawl"},

		//ARCKNIGHT
		{"Arcknight Map Pack + Bonus Maps", ARCKNIGHT_MAPS},
		{"Arcknight Maps - Physical Maps Pack (140 Maps)", ARCKNIGHT_MAPS},

		//SCRYING_EYE
		{"Scrying Eye Games - Traveller Ships Pack", "Scrying Eye Games/Traveller/The Dreamcatcher|Scrying Eye Games/Traveller/The Pretty Penny"},
		{"Scrying Eye Games Ships of Fantasy Pack", "Scrying Eye/Tall Ships/10 - Orc Merchant|Scrying Eye/Tall Ships/14 - Orc Galley"},
		{"Scrying Eye Games - Unlimited Ships Pack", "Scrying Eye Games/Traveller/The Dreamcatcher|Scrying Eye Games/Traveller/The Pretty Penny|Scrying Eye/Tall Ships/10 - Orc Merchant|Scrying Eye/Tall Ships/14 - Orc Galley"},

		//MONKEYBLOOD
		{"MonkeyBlood Design's Map Pack", MONKEYBLOOD_MAPS},
		{"MonkeyBlood Design's 000_Bridges over the River Terbulous", "MonkeyBlood Design/Bridges over the River Terbulous"},
		{"MonkeyBlood Design's 002_Stonebridge", "MonkeyBlood Design/Stonebridge"},
		{"MonkeyBlood Design's 003_Jungle Temples of H'sst-Akal", "MonkeyBlood Design/Jungle Temples of  H'sst Akal"},
		{"MonkeyBlood Design's 004_Treetops of Sythe", "MonkeyBlood Design/Treetops of Sythe"},
		{"MonkeyBlood Design's 007_Skye Rock", "MonkeyBlood Design/Skye Rock"},
		{"MonkeyBlood Design's 008_Sewers of Greyport", "MonkeyBlood Design/Sewers of Greyport"},
		{"MonkeyBlood Design's 009_Tomb of Cartiogabolous", "MonkeyBlood Design/Tomb of Cartiogabolus"},
		{"MonkeyBlood Design's 010_Coporate Offices", "MonkeyBlood Design/Corporate Offices"},
		{"MonkeyBlood Design's 012_Hidden Shrine of the Underlord", "MonkeyBlood Design/Hidden Shrine of the Underlord"},
		{"MonkeyBlood Design's 013_Under Temple near Mephisto", "MonkeyBlood Design/Under Temple near Mephisto"},
		{"MonkeyBlood Design's 014_Tower of the Black Tooth", "MonkeyBlood Design/Tower of the Black Tooth"},
		{"MonkeyBlood Design's 015_Heralds Hall", "MonkeyBlood Design/Heralds Hall"},
		{"MonkeyBlood Design's 016_Outpost beneath Mount Krazhak", "MonkeyBlood Design/Outpost Beneath Mount Krazhak"},
		{"MonkeyBlood Design's 017_Caverns in the Myrkwall", "MonkeyBlood Design/Caverns in the Myrkwall"},
		{"MonkeyBlood Design's 019_Breeding Pools in the Swamps of Arngor", "MonkeyBlood Design/Breeding Pools in the Swamps of Arngor"},
		{"MonkeyBlood Design's 021_Inside the Dragons Mind", "MonkeyBlood Design/Inside the Dragon's Mind"},
		{"MonkeyBlood Design's 022_Retreat in the Kal-Orda Heights", "MonkeyBlood Design/Retreat in the Kal Orda Heights"},
		{"MonkeyBlood Design's 023_River Hideout near Woodedge", "MonkeyBlood Design/River Hideout near Woodedge"},
		{"MonkeyBlood Design's 024_Inn of the Kings Road", "MonkeyBlood Design/Inn on the Kings Road"},
		{"MonkeyBlood Design's 025_Staff of the Last Hill Chief", "MonkeyBlood Design/Staff of the Last Hill Chief"},
		{"MonkeyBlood Design's 027_The Slime Chambers of Gebbellurd", "MonkeyBlood Design/The Slime Chambers of Gebbellurd"},
		{"MonkeyBlood Design's 031_Tomb of the Wise One", "MonkeyBlood Design/Tomb of the Wise One"},
		{"MonkeyBlood Design's 032_Lair of the Bloody Fists", "MonkeyBlood Design/Lair of the Bloody Fist"},
		{"MonkeyBlood Design's 033_Mutech Test Facility", "MonkeyBlood Design/Mutech Test Facility"},
		{"MonkeyBlood Design's 034_Doom Pits of Skulric Wolfblood", "MonkeyBlood Design/Doom Pits of Skulric Wolfblood"}
	};

	/**
	 * Strips every "Yes " so each response token becomes either "No" or the gift recipient's name;
	 * for example "No,Yes bob" becomes "No,bob".
	 */
	private static final Column
			RESPONSES_COLUMN = new TrivialColumn(20) {
				@Override
				String format(String orig) {
					return orig.replaceAll("Yes ", "");
				}
			},
		ADDONS_COLUMN = new TrivialColumn(21) {};

	/**
	 * The two columns are parallel comma lists, where the i-th response names the recipient of the
	 * i-th add-on. There must be at least as many response tokens as add-on tokens, or nextToken
	 * throws NoSuchElementException.
	 */
	private static List<FulfillmentPromise> parseAddOns(String username, FulfillmentOrderKey orderKey, Map<Integer, Column> columns, List<String> raw, BackerKitParserOutput output) {
		String responses = RESPONSES_COLUMN.extract(raw);
		LOG.info("  Responses: " + responses);

		String addOns = ADDONS_COLUMN.extract(raw);
		LOG.info("  AddOns: " + addOns);

		// Returning here skips addFreeContent as well, so unanswered rows get no free item.
		if (responses.equals("Not Answered")) {
			LOG.info("Not Answered");
			return Collections.emptyList();
		}

		List<FulfillmentPromise> product = new LinkedList<FulfillmentPromise>();
		// Splitting on commas means a description is matched only if it contains no comma; none of
		// the table keys do.
		StringTokenizer addOnTokens = new StringTokenizer(addOns, ","), responseTokens = new StringTokenizer(responses, ",");
		while (addOnTokens.hasMoreTokens()) {
			String desc = addOnTokens.nextToken().trim();
			String recipient = responseTokens.nextToken().trim();
			// "No" means the add-on is not gifted, so it goes to the backer
			if ("No".equals(recipient))
				recipient = username;

			// These phrase tests run before the table lookup, so a description starting with one
			// of them never reaches processMarketplace or unrecognizedAddOns. Prefix tests
			// tolerate trailing text such as prices; the upgrade test needs exact equality.
			if (desc.startsWith("Add a Guest Seat")) {
				product.add(new AddOn(new AddGuestSeatsProduct(1), recipient));
			} else if (desc.startsWith("Add 4 Guest")) {
				product.add(new AddOn(new AddGuestSeatsProduct(4), recipient));
			} else if (desc.startsWith("Add an Additional Player")) {
				product.add(new AddOn(new PlayerLicenseProduct(), recipient));
			} else if (desc.startsWith("Add an additional Full +2") ||
					desc.startsWith("Upgrade an Additional Full License")) {
				product.add(new AddOn(new FullLicenseProduct(2), recipient));
			} else if (desc.equals("Player License to Full +2 License Upgrade")) {
				product.add(new AddOn(new UpgradePlayerLicenseProduct(), recipient));
			} else if (processMarketplace(desc, recipient, product)) {
				//Complete
			} else {
				LOG.error("Unrecognized AddOn: " + desc);
			}

		}// end loop of Add-Ons

		// This runs for every answered row, even one with an empty add-on list, since an empty
		// tokenizer simply skips the loop.
		addFreeContent(product, username);

		return product;
	}

	/**
	 * The free item always goes to the backer's own username, never to a gift recipient.
	 */
	static void addFreeContent(List<FulfillmentPromise> product, String username) {
		product.add(new AddOn(new MarketplaceContentProduct("A0 Crow's Rest Island"), username));
	}

	/**
	 * The username parameter receives the per-add-on recipient from parseAddOns. It scans rows in
	 * order and stops at the first exact match. For example, "Scrying Eye Games Ships of Fantasy
	 * Pack" adds two promises and returns true.
	 */
	static boolean processMarketplace(String desc, String username, List<FulfillmentPromise> product) {
		for (int i = 0; i < PRODUCT_CONTENT_MAP.length; i++) {
			if (desc.equals(PRODUCT_CONTENT_MAP[i][0])) {
				StringTokenizer stok = new StringTokenizer(PRODUCT_CONTENT_MAP[i][1], "|");
				while (stok.hasMoreTokens()) {
					product.add(new AddOn(new MarketplaceContentProduct(stok.nextToken()), username));
				}

				return true;
			}
		}

		// A miss is recorded here rather than by the caller, so it is reported once in
		// recognizeEndOfData however many rows repeat it.
		unrecognizedAddOns.add(desc);
		return false;
	}

	@Override
	protected void processLine(List<String> raw, Map<Integer, Column> columns, FulfillmentOrderKey orderKey, BackerKitParserOutput output) {
		String username = output.getUsernames().get(orderKey);
		if (null == username) {
			LOG.warn("No username found for key: " + orderKey);
			return;
		} else if (username.isEmpty()) {
			LOG.error("Blank username found for key: " + orderKey);
			return;
		}

		List<FulfillmentPromise> product = output.getCmds().get(orderKey);
		if (null == product) {
			LOG.error("No promises found for key: " + orderKey);
			return;
		}

		List<FulfillmentPromise> childPromises = parseAddOns(username, orderKey, columns, raw, output);
		product.addAll(childPromises);
	}

	@Override
	protected void recognizeEndOfData() {
		if (!unrecognizedAddOns.isEmpty()) {
			List<String> unrecognized = new ArrayList<String>(unrecognizedAddOns);
			Collections.sort(unrecognized);
			LOG.warn(Integer.toString(unrecognized.size()) + " unrecognized Add-Ons:\n" + ObjectLibrary.formatCollection(unrecognized, "\n"));
		}
	}


}
