/*
 * Turns a spreadsheet of orders into entries in a shared BackerKitParserOutput. A subclass names
 * the input file and the columns it cares about. readWorkbook reads every row after the header of
 * the first sheet as strings. processData logs each row's mapped columns as a quoted line, builds
 * the order key from fixed columns, hands the row to processLine, and calls recognizeEndOfData
 * once at the end. main runs the reward parser and then the add-on parser into one output and
 * writes it as the XML file the applicator reads.
 */
package com.calsatro.d20.backerkit;

import com.calsatro.common.ObjectLibrary;
import com.calsatro.d20.common.util.XML;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;

import org.apache.log4j.Logger;

public abstract class BackerKitParser extends BackerKitCommon {

	private static final Logger LOG = Logger.getLogger(BackerKitParser.class);

	/**
	 * The same character readCsv inserts where a quoted value runs onto the next physical line.
	 */
	protected static final String DELIM_ORDER = "|";

	protected static class TrivialColumn extends Column {
		private final Integer index;

		TrivialColumn(int index) {
			this.index = index;
		}

		@Override
		Integer index() {
			return this.index;
		}
	}

	/**
	 * index picks the cell, and format is a hook subclasses override. extract trims after format,
	 * so format sees the untrimmed value.
	 */
	protected abstract static class Column {
		abstract Integer index();

		String format(String input) {
			return input;
		}

		final String extract(List<String> line) {
			String value = line.get(index());
			return format(value).trim();
		}
	}

	/**
	 * The key columns sit at fixed positions 0, 5 and 2, whatever defineColumns returns.
	 */
	protected static final Column _colGUID = new TrivialColumn(0);
	protected static final Column _colId = new TrivialColumn(2);
	protected static final Column _colName = new TrivialColumn(4);
	protected static final Column _colEmail = new TrivialColumn(5);

	protected abstract File defineInputFile();

	protected final FulfillmentOrderKey buildKey(List<String> line) {
		final String guid = _colGUID.extract(line);
		final String email = _colEmail.extract(line);
		final String id = _colId.extract(line);
		
		return new FulfillmentOrderKey(guid, email, id);
	}

	/**
	 * Columns are keyed by their cell index; if two share an index, the later one in the array
	 * wins.
	 */
	protected final Map<Integer, Column> buildColumns() {
		final Column[] columns = defineColumns();

		final Map<Integer, Column> mapColumns = new HashMap<Integer, Column>();
		for (Column column : columns) {
			mapColumns.put(column.index(), column);
		}

		return mapColumns;
	}

	protected final void parse(BackerKitParserOutput output) throws Exception {
		final List<List<String>> lines = readWorkbook(defineInputFile());
		processData(lines, output);
	}

	protected final void processData(List<List<String>> lines, BackerKitParserOutput output) {

		final Map<Integer, Column> mapColumns = buildColumns();

		LOG.info("Report:\n");
		StringBuilder sb = new StringBuilder();

		for (List<String> line : lines) {
			int index = 0;
			boolean first = true;

			for (String input : line) {
				// index counts every cell, including unmapped ones, so it stays equal to the
				// cell's position for the map lookup.
				Column column = mapColumns.get(index);
				++index;

				if (null == column) {
					continue;
				}

				if (!first)
					sb.append(',');
				else
					first = false;

				sb.append('"');
				sb.append(column.format(input));
				sb.append('"');
			}

			// Only the debug report uses the formatted values; processLine gets the raw row.
			LOG.debug(sb.toString());
			sb.setLength(0);

			final FulfillmentOrderKey key = buildKey(line);
			processLine(line, mapColumns, key, output);
		}

		recognizeEndOfData();

		LOG.info("End of line.");
	}

	protected void recognizeEndOfData() {
		// noop
	}

	protected abstract void processLine(List<String> line, Map<Integer, Column> mapColumns, FulfillmentOrderKey key,
			BackerKitParserOutput output);

	protected abstract Column[] defineColumns();

	/**
	 * Gives one list per data row, each with exactly as many strings as the sheet has columns;
	 * empty cells give their empty contents.
	 */
	private List<List<String>> readWorkbook(File f) throws Exception {

		Workbook wb = Workbook.getWorkbook(f);
		Sheet sheet = wb.getSheet(0);

		final int Y = sheet.getRows();
		final int X = sheet.getColumns();

		LOG.info("Opened workbook: " + f.getAbsolutePath() + "\nRows: " + Y + ", Cols:" + X);

		List<List<String>> lines = new ArrayList<List<String>>();

		// row 0 holds the headers
		for (int y = 1; y < Y; ++y) {
			List<String> line = new ArrayList<String>();

			for (int x = 0; x < X; ++x) {
				Cell cell = sheet.getCell(x, y);
				line.add(cell.getContents());
			}

			LOG.debug(ObjectLibrary.formatCollection(line, ", "));
			lines.add(line);
		}

		wb.close();

		return lines;
	}

	/**
	 * Prints each header cell of row 0 with its index, which helps when choosing column indexes.
	 */
	protected static void logColumns(Sheet sheet) {
		final int X = sheet.getColumns();

		for (int x = 0; x < X; ++x) {
			LOG.warn(String.format("%3d %s", x, sheet.getCell(x, 0).getContents()));
		}

		LOG.warn("-");
	}

	/**
	 * StringTokenizer skips empty tokens, so "a,,b" prints 0 a and 1 b and does not report the
	 * empty column.
	 */
	protected static void logColumns(String headers) {
		final StringTokenizer st = new StringTokenizer(headers, ",");

		int index = 0;
		while (st.hasMoreTokens()) {
			String token = st.nextToken();

			LOG.warn(String.format("%3d %s", index++, token));
		}

		LOG.warn("-");
	}

	/**
	 * A two-state scanner. State 0 needs an opening quote; state 1 collects characters up to the
	 * closing quote. That quote then ends the row if it is the last byte, or else must be followed
	 * by a comma. So "a","b" gives the row [a, b]. A value still open at the end of a line
	 * continues on the next line after an inserted "|". Bytes come from the default charset and
	 * are cast to char one at a time.
	 */
	private List<List<String>> readCsv(File f) throws Exception {
		int depth = Integer.MAX_VALUE;

		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(f));

			// skip header
			br.readLine();

			List<List<String>> lines = new LinkedList<List<String>>();
			List<String> line = new LinkedList<String>();

			int index;
			int state = 0;

			StringBuilder sb = new StringBuilder();

			String str = null;
			while ((str = br.readLine()) != null) {
				byte[] bytes = str.getBytes();

				index = 0;
				for (; index < bytes.length; ++index) {

					// Only the first byte of a continuation line triggers this; an empty
					// continuation line adds nothing because the loop body never runs.
					if (index == 0 && state != 0)
						sb.append("|"); // quoted value continues from the previous line

					if (state == 0) {
						if (bytes[index] != '"')
							throw new Exception("Invalid line: " + str);
						state = 1;
					} else {
						if (bytes[index] == '"') {
							// end of this column
							state = 0;

							if (index + 1 == bytes.length) {
								line.add(sb.toString());
								sb.setLength(0);

								lines.add(line);

								line = new LinkedList<String>();
							} else {
								byte b = bytes[index + 1];
								if (b != ',')
									throw new Exception("Missing comma");

								line.add(sb.toString());
								sb.setLength(0);

								++index;// skip comma
							}
						} else {
							sb.append((char) bytes[index]);
						}
					}
				}

				--depth;
				if (depth == 0)
					break;
			}

			return lines;
		} finally {
			if (null != br) {
				try {
					br.close();
				} catch (Exception e) {
					LOG.warn("Failed to close buffered reader", e);
				}
			}
		}
	}

	/**
	 * A failure in either parser exits before anything is written; a failure writing the output is
	 * only logged.
	 */
	public static void main(String[] args) {

		final BackerKitParserOutput output = new BackerKitParserOutput();

		try {
			BackerKitRewardParser parser = new BackerKitRewardParser();
			parser.parse(output);
		} catch (Exception e) {
			LOG.fatal("Failed to parse Rewards", e);
			System.exit(-1);
		}

		try {
			BackerKitAddOnParser parser = new BackerKitAddOnParser();
			parser.parse(output);
		} catch (Exception e) {
			LOG.fatal("Failed to parse AddOns", e);
			System.exit(-1);
		}

		try {
			XML.toXML(output, outputFile());
		} catch (Exception e) {
			LOG.fatal("Failed to write output", e);
		}
	}

	static File outputFile() {
		return relativeFile("BackerKitParserOutput.xml");
	}

}
