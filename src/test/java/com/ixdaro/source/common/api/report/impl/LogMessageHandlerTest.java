/*
 * Checks the lines LogMessageHandler writes to the common source logger for two channel fetches,
 * one that succeeds and one that fails, captured through LogCapture. Each message logs a start and
 * a finish at INFO. A failure adds a SEVERE line between them, and the finish line still follows.
 */
package com.ixdaro.source.common.api.report.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixdaro.database.datastore.internal.impl.Datastore;
import com.ixdaro.source.common.LogCapture;
import com.ixdaro.database.datastore.internal.impl.FieldDescription;
import com.ixdaro.database.datastore.internal.impl.StoreDescription;
import com.ixdaro.source.common.api.SourceLoggerConstants;
import com.ixdaro.source.common.internal.IInternalSource.ErrorHandling;
import com.ixdaro.source.common.internal.IInternalSource.SourceLoadingException;
import com.ixdaro.source.jdbc.api.JdbcMessageChannelFactory;
import com.ixdaro.source.jdbc.api.impl.JdbcTopic;
import com.ixdaro.source.jdbc.api.impl.ResultSetRow;
import com.ixdaro.source.jdbc.private_.JdbcSource;
import com.ixdaro.tech.chunks.api.types.Types;

import java.sql.DriverManager;
import java.util.List;

import org.junit.jupiter.api.Test;

class LogMessageHandlerTest {

	/**
	 * An in-memory H2 database kept open by DB_CLOSE_DELAY. Neither query reads a table.
	 */
	static final String URL = "jdbc:h2:mem:log;DB_CLOSE_DELAY=-1";

	@Test
	void logsTheLifecycleOfTheMessagesOfAChannel() throws Exception {
		final Datastore datastore = new Datastore(
				new StoreDescription("s", List.of(), new FieldDescription("X", Types.TYPE_INT_NULLABLE)));
		// Try-with-resources closes these in reverse order: the source first, then the capture
		// handler is removed from the logger.
		try (LogCapture logs = new LogCapture(SourceLoggerConstants.COMMON_LOGGER.getName());
				JdbcSource<ResultSetRow> source = JdbcSource.create(() -> DriverManager.getConnection(URL), "src", 1, ErrorHandling.FAIL_FAST)) {
			source.addTopic(JdbcTopic.builder().topicName("good").query("SELECT 1 AS X").build());
			// The derived table V(X) holds one row with X = 1, so 1 / (X - 1) divides by zero.
			source.addTopic(JdbcTopic.builder().topicName("bad").query("SELECT 1 / (X - 1) AS X FROM (VALUES 1) V(X)").build());
			final JdbcMessageChannelFactory factory = new JdbcMessageChannelFactory(source, datastore);
			// Opens the transaction that the fetches below run in.
			datastore.startTransactionFromBranch(null, null);
			source.fetch(factory.createChannel("good", "s").withMessageHandler(new LogMessageHandler<>()), List.of());
			// Comparing the exact list also shows that no other line reached the common logger.
			assertEquals(List.of("INFO good message started", "INFO good message finished"), logs.lines);

			// Clears the lines so that only those of the failing fetch are compared.
			logs.lines.clear();
			// FAIL_FAST turns the division error into a SourceLoadingException thrown from fetch.
			assertThrows(SourceLoadingException.class,
					() -> source.fetch(factory.createChannel("bad", "s").withMessageHandler(new LogMessageHandler<>()), List.of()));
			assertEquals(List.of("INFO bad message started", "SEVERE message bad failed", "INFO bad message finished"), logs.lines);
		}
	}
}
