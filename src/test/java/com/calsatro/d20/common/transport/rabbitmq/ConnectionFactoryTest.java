/*
 * Points the RabbitMQ host at the loopback address and asks for the root channel with no broker
 * there.
 */
package com.calsatro.d20.common.transport.rabbitmq;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.Test;

/**
 * Joining the RabbitMQ root channel while no broker listens on this machine.
 */
class ConnectionFactoryTest {

	@Test
	void rootChannelReportsTheFailedConnectionEachTime() {
		System.setProperty("d20RabbitHostOverride", "127.0.0.1");
		// Two passes show the failure is reported again on a repeat call, not only on the first.
		for (int i = 0; i < 2; i++) {
			RuntimeException e = assertThrows(RuntimeException.class, () -> ConnectionFactory.getRootChannel(null, false));
			assertTrue(e.getCause() instanceof IOException, e.toString());
		}
	}
}
