package com.calsatro.d20.common.transport.rabbitmq;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;

/**
 * Joining the RabbitMQ root channel. The built-in account is a placeholder, so no broker accepts the
 * connection.
 */
class ConnectionFactoryTest {

	@Test
	void rootChannelReportsTheFailedConnectionEachTime() {
		for (int i = 0; i < 2; i++) {
			RuntimeException e = assertThrows(RuntimeException.class, () -> ConnectionFactory.getRootChannel(null, false));
			assertTrue(e.getCause() instanceof IOException || e.getCause() instanceof TimeoutException, e.toString());
		}
	}
}
