/*
 * Holds a user and parses the text returned by a user lookup. extractRecords reads the first line
 * to choose the path. A line starting with "---" begins one detailed block, which parseSingle
 * reads together with the user's licenses and products. A line starting with "Multiple" is
 * followed by one summary line per user, parsed without licenses or products. Any other first line
 * means no match. Bad license, product or summary lines are logged and skipped, but a malformed
 * single-user header fails the whole parse.
 */
package com.calsatro.d20.common.live.content.license;

import com.lorbenix.common.control.exception.UserVisibleException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public final class UserRecord {
   private static final Logger LOGGER = Logger.getLogger(UserRecord.class);
   protected final long _userID;
   protected final String _username;
   protected final String _email;
   private final List<LicenseRecord> licenses;
   private final List<ProductRecord> products;

   UserRecord(long userID, String username, String email) {
      this._userID = userID;
      this._username = username;
      this._email = email;
      this.licenses = new LinkedList();
      this.products = new ArrayList();
   }

   public String toString() {
      return this._username + "(" + this._userID + ") email: " + this._email;
   }

   public long getUserID() {
      return this._userID;
   }

   public String getUsername() {
      return this._username;
   }

   public String getEmail() {
      return this._email;
   }

   /**
    * This and getProducts return the record's own lists, not copies, so a caller's changes show up
    * in the record.
    */
   public List<LicenseRecord> getLicenses() {
      return this.licenses;
   }

   public List<ProductRecord> getProducts() {
      return this.products;
   }

   /**
    * Text with no characters other than newlines makes the first nextToken throw
    * NoSuchElementException before any check. NoUsersMatchException is thrown as is, while any
    * failure in the single-user parse is wrapped in a UserVisibleException.
    */
   public static List<UserRecord> extractRecords(String rawResults) throws UserVisibleException {
      List<UserRecord> list = new LinkedList();
      StringTokenizer st = new StringTokenizer(rawResults, "\n");
      String firstLine = st.nextToken();
      if (firstLine.startsWith("---")) {
         LOGGER.debug("Single user");

         try {
            list.add(parseSingle(st));
         } catch (Exception e) {
            throw new UserVisibleException("Failed to parse single User", e);
         }
      } else {
         if (!firstLine.startsWith("Multiple")) {
            throw new NoUsersMatchException(rawResults);
         }

         LOGGER.debug("Multiple users");
         list.addAll(parseMultiple(st));
      }

      return list;
   }

   /**
    * Returns the trimmed text after the first ": ", so "ID: 7" gives "7". Without ": ", indexOf is
    * -1 and the whole line minus its first character comes back.
    */
   private static String valueAfterColon(String line) {
      int index = line.indexOf(": ");
      return line.substring(index + 2).trim();
   }

   // Reads a detailed user block: ID, username, a skipped line, email, then license and product sections.
   private static UserRecord parseSingle(StringTokenizer st) {
      String line = st.nextToken();
      long userID = Long.parseLong(valueAfterColon(line));
      line = st.nextToken();
      String username = valueAfterColon(line);
      line = st.nextToken();
      line = st.nextToken();
      String email = valueAfterColon(line);
      UserRecord record = new UserRecord(userID, username, email);
      line = st.nextToken();
      line = st.nextToken();
      if (line.trim().endsWith("Licenses]")) {
         // StringTokenizer never returns empty tokens, so this loop stops only at a line that
         // trims to empty, such as a lone '\r'. Running out of lines throws and fails the
         // single-user parse.
         for(line = st.nextToken().trim(); !line.isEmpty(); line = st.nextToken().trim()) {
            try {
               LicenseRecord lr = LicenseRecord.extractRecord(line);
               record.licenses.add(lr);
            } catch (Exception e) {
               LOGGER.error("Failed to parse license: " + line, e);
            }
         }
      }

      // If the earlier line was not a license header it has already been used up, and this next
      // line is tested as the products header.
      line = st.nextToken();
      if (line.trim().endsWith("Products]")) {
         for(line = st.nextToken().trim(); !line.isEmpty(); line = st.nextToken().trim()) {
            try {
               ProductRecord pr = ProductRecord.extractRecord(line);
               record.products.add(pr);
            } catch (Exception e) {
               LOGGER.error("Failed to parse product: " + line, e);
            }
         }
      }

      // Products are ordered by name, ignoring case; the detail view and the product report show
      // them in this order.
      Collections.sort(record.products, new Comparator<ProductRecord>() {
         public int compare(ProductRecord o1, ProductRecord o2) {
            return o1._productName.compareToIgnoreCase(o2._productName);
         }
      });
      return record;
   }

   private static List<UserRecord> parseMultiple(StringTokenizer st) {
      List<UserRecord> list = new LinkedList();

      while(st.hasMoreTokens()) {
         String line = st.nextToken();

         try {
            int emailIndex = line.indexOf(" email: ");
            // Expects "User: ", one more character, then "name (id) email: addr". The last '(' and
            // ')' (char codes 40 and 41) bound the id, so "a(b) (7)" gives username "a(b)" and id
            // 7.
            String userIDStr = line.substring("User: ".length() + 1, emailIndex).trim();
            int idOpenIndex = userIDStr.lastIndexOf(40);
            String username = userIDStr.substring(0, idOpenIndex).trim();
            int idCloseIndex = userIDStr.lastIndexOf(41);
            long userID = Long.parseLong(userIDStr.substring(idOpenIndex + 1, idCloseIndex));
            String email = line.substring(emailIndex + " email: ".length()).trim();
            list.add(new UserRecord(userID, username, email));
         } catch (Exception e) {
            LOGGER.error("Failed to parse line: " + line, e);
         }
      }

      return list;
   }

   boolean hasTrial() {
      for(LicenseRecord peekLicense : this.licenses) {
         if (peekLicense.isTrial()) {
            return true;
         }
      }

      return false;
   }

   /**
    * Returns the first trial in list order and throws a RuntimeException if there is none;
    * checking hasTrial first avoids that exception.
    */
   LicenseRecord peekTrial() {
      for(LicenseRecord peekLicense : this.licenses) {
         if (peekLicense.isTrial()) {
            return peekLicense;
         }
      }

      throw new RuntimeException("No trial found for: " + this);
   }

   public static class NoUsersMatchException extends UserVisibleException {
      NoUsersMatchException(String input) {
         super("No Users match input: " + input);
      }
   }
}
