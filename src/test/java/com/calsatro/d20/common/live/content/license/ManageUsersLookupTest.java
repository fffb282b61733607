/*
 * Logs an admin in through GMLive to the service that StandInForTests runs, registers users
 * through the transport's server stub, and runs admin lookups whose answers become UserRecords. It
 * checks four things. A name lookup and an e-mail lookup find the same user, who has no licences.
 * A partial name or an unknown address throws NoUsersMatchException. A licence command for that
 * user is refused with AuthorizationException. Two users who share an address both come back from
 * the e-mail lookup, in the order they registered.
 */
package com.calsatro.d20.common.live.content.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calsatro.common.control.event.ProgressAdapter;
import com.calsatro.d20.common.live.content.product.PlayerLicenseProduct;
import com.calsatro.d20.dm.dlc.GMLive;
import com.calsatro.d20server.communications.transport.AdminTransport;
import com.calsatro.d20server.standin.StandInForTests;
import com.calsatro.transport2.common.exceptions.AuthorizationException;
import com.calsatro.transport2.common.handshake.Credentials;
import com.calsatro.userdb.communications.interfaces.anon.RegistrationServices;
import com.calsatro.userdb.communications.messages.CalsatroUserDetails;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Admin Manager's Manage Users lookups against the stand-in for the online service, as
 * ManageLicensesArea sends them (admin commands "ro false", then "luu" by user name and "lue" by
 * e-mail address) and reads their answers (UserRecord.extractRecords).
 */
class ManageUsersLookupTest {
	@TempDir
	File folder;

	private static List<UserRecord> lookUp(AdminTransport admin, String command) throws Exception {
		// The raw response text of the admin command is parsed into records, and a lookup with no
		// match throws NoUsersMatchException out of this call.
		return UserRecord.extractRecords(admin.invokeAdminCommand(command).getResponse());
	}

	@Test
	void usersAreFoundByNameAndByEmailWithNoLicences() throws Exception {
		// try-with-resources closes the service however the test ends.
		try (StandInForTests standIn = new StandInForTests(folder, "admin", "1,3")) {
			GMLive admin = GMLive.trivial(null);
			admin.logon("admin", "secret", new ProgressAdapter());
			// The same server stub is cast to two interfaces: one to register users and one to
			// send admin commands.
			RegistrationServices registration = (RegistrationServices) admin.accessTransport().accessServerStub();
			AdminTransport admins = (AdminTransport) admin.accessTransport().accessServerStub();
			registration.registerUser(Credentials.createCredentials("Carol", "secret"), new CalsatroUserDetails("carol@mail.example"));
			admins.invokeAdminCommand("ro false");

			List<UserRecord> byName = lookUp(admins, "luu carol");
			assertEquals(1, byName.size());
			UserRecord carol = byName.get(0);
			assertEquals("Carol", carol.getUsername());
			assertEquals("carol@mail.example", carol.getEmail());
			assertTrue(carol.getLicenses().isEmpty());
			// The e-mail lookup returns the same user id as the name lookup, so both find the one
			// record.
			assertEquals(carol.getUserID(), lookUp(admins, "lue carol@mail.example").get(0).getUserID());

			// The name lookup ignores case, since the lowercase name found the user, but a prefix
			// of the name finds nothing.
			assertThrows(UserRecord.NoUsersMatchException.class, () -> lookUp(admins, "luu caro"));
			assertThrows(UserRecord.NoUsersMatchException.class, () -> lookUp(admins, "lue nobody@mail.example"));
			// The command that PlayerLicenseProduct builds for this user is refused for this admin
			// account.
			assertThrows(AuthorizationException.class, () -> lookUp(admins, new PlayerLicenseProduct().declareCommand(carol)));

			// A second account registered on the same address makes the e-mail lookup return both,
			// with the newer account second.
			registration.registerUser(Credentials.createCredentials("Dave", "secret"), new CalsatroUserDetails("carol@mail.example"));
			List<UserRecord> sharing = lookUp(admins, "lue carol@mail.example");
			assertEquals(2, sharing.size());
			assertEquals("Dave", sharing.get(1).getUsername());
			// Disconnects before the end of the try block closes the service.
			admin.disconnect();
		}
	}
}
