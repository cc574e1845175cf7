/*
 * Tests Fetch, which loads topics of a JDBC source into datastore stores, against an in-memory H2
 * table of two rows. JUnit makes one instance per test, so each test gets a new datastore and
 * source with three topics: the whole table, the row with ID 1, and a query that divides by zero
 * on the row with ID 2. The tests cover one committed epoch per fetch and rollback on failure.
 * They also cover tuple publishers that adapt rows to altered store schemas, remove rows by key,
 * and cope with the head epoch moving between reads.
 */
package com.ixdaro.source.common.api.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.database.datastore.internal.impl.Datastore;
import com.ixdaro.database.datastore.internal.impl.FieldDescription;
import com.ixdaro.database.datastore.internal.impl.StoreDescription;
import com.ixdaro.source.common.internal.IInternalSource.ErrorHandling;
import com.ixdaro.source.jdbc.api.JdbcMessageChannelFactory;
import com.ixdaro.source.jdbc.api.impl.JdbcTopic;
import com.ixdaro.source.jdbc.api.impl.ResultSetRow;
import com.ixdaro.source.jdbc.private_.JdbcSource;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.mvcc.api.IEpoch;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FetchTest {

	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open, so the
	 * table created once stays visible to every later connection.
	 */
	static final String URL = "jdbc:h2:mem:fetch;DB_CLOSE_DELAY=-1";

	static final FieldDescription ID = new FieldDescription("ID", Types.TYPE_INT_NULLABLE);

	static final FieldDescription V = new FieldDescription("V", Types.TYPE_STRING_NULLABLE);

	@BeforeAll
	static void createTable() throws SQLException {
		try (Connection connection = DriverManager.getConnection(URL);
				Statement statement = connection.createStatement()) {
			statement.execute("CREATE TABLE T(ID INT, V VARCHAR)");
			statement.execute("INSERT INTO T VALUES (1, 'a'), (2, 'b')");
		}
	}

	/**
	 * Store "s" is keyed on ID, with the fields ID and V in this order.
	 */
	final Datastore datastore = new Datastore(new StoreDescription("s", List.of("ID"), ID, V));

	/**
	 * Uses FAIL_FAST error handling, so the failing query ends the fetch with an exception.
	 */
	final JdbcSource<ResultSetRow> source = JdbcSource.create(() -> DriverManager.getConnection(URL), "src", 2, ErrorHandling.FAIL_FAST);

	final JdbcMessageChannelFactory factory = new JdbcMessageChannelFactory(source, datastore);

	FetchTest() {
		source.addTopic(JdbcTopic.builder().topicName("t").query("SELECT ID, V FROM T").build());
		source.addTopic(JdbcTopic.builder().topicName("one").query("SELECT ID, V FROM T WHERE ID = 1").build());
		// For the row with ID 2, 1 / (ID - 2) divides by zero, so this query fails partway through
		// its result.
		source.addTopic(JdbcTopic.builder().topicName("bad").query("SELECT 1 / (ID - 2) AS ID, V FROM T").build());
	}

	@AfterEach
	void close() throws Exception {
		source.close();
	}

	/**
	 * Returns a set of rows, so the comparisons ignore row order.
	 */
	Set<List<Object>> rows() {
		return datastore.getRows("s").stream().map(Arrays::asList).collect(Collectors.toSet());
	}

	@Test
	void loadsTheSourceInOneCommittedTransaction() {
		// Takes the head epoch before the fetch. A successful fetch must advance it by exactly
		// one.
		final long epoch = datastore.getHead(null).getEpochId();
		new Fetch<>(factory, Map.of("t", "s"), null).fetch(source);
		assertEquals(Set.of(List.of(1, "a"), List.of(2, "b")), rows());
		assertEquals(epoch + 1, datastore.getHead(null).getEpochId());
	}

	@Test
	void failedFetchRollsBack() {
		// After the failed fetch the store stays empty. The next fetch succeeds only because the
		// failed transaction was closed.
		assertThrows(IxdaRoRuntimeException.class, () -> new Fetch<>(factory, Map.of("bad", "s"), null).fetch(source));
		assertTrue(rows().isEmpty());
		new Fetch<>(factory, Map.of("t", "s"), null).fetch(source);
		assertEquals(2, rows().size(), "the failed transaction was closed");
	}

	@Test
	void tuplePublishersPadAfterSchemaChangesAndRemoveByKey() {
		// The publisher is made for the old schema. The store is then redefined with a third field
		// X before the fetch.
		final Fetch<String, ResultSetRow> fetch = new Fetch<>(
				factory, Map.of("t", "s"), Map.of("t", new AutoHandleDatastoreSchemaAlterationsTuplePublisher<>(datastore, List.of("s"))));
		datastore.addStore(new StoreDescription("s", List.of("ID"), ID, V, new FieldDescription("X", Types.TYPE_STRING_NULLABLE)));
		fetch.fetch(source);
		// Values for the new field X are padded with null. Arrays.asList is used because List.of
		// refuses null.
		assertEquals(Set.of(Arrays.asList(1, "a", null), Arrays.asList(2, "b", null)), rows());

		new Fetch<>(factory, Map.of("one", "s"),
				Map.of("one", new AutoHandleDatastoreSchemaAlterationsTuplePublisher<>(datastore, List.of("s"), true))).fetch(source);
		assertEquals(Set.of(Arrays.asList(2, "b", null)), rows());
	}

	@Test
	void tuplePublishersFollowReorderedFieldsAndCommitsBetweenEpochReads() {
		final Fetch<String, ResultSetRow> fetch = new Fetch<>(
				factory, Map.of("t", "s"), Map.of("t", new AutoHandleDatastoreSchemaAlterationsTuplePublisher<>(datastore, List.of("s"))));
		// V now comes before ID. The rows still carry the right values in the new field order,
		// such as ("a", 1).
		datastore.addStore(new StoreDescription("s", List.of("ID"), V, ID));
		fetch.fetch(source);
		assertEquals(Set.of(List.of("a", 1), List.of("b", 2)), rows());

		// Each read of the head sees a newer epoch, as when another commit lands between two reads
		final Datastore committing = new Datastore(new StoreDescription("s", List.of("ID"), ID, V)) {
			// Counter behind getHead: the calls return ids 0, 1, 2 and so on.
			long epoch;

			@Override
			public synchronized IEpoch getHead(final String branch) {
				// Each call hands out the next id. The method is synchronized so that concurrent
				// calls never get the same id.
				final long id = epoch++;
				return () -> id;
			}
		};
		new Fetch<>(new JdbcMessageChannelFactory(source, committing), Map.of("t", "s"),
				Map.of("t", new AutoHandleDatastoreSchemaAlterationsTuplePublisher<>(committing, List.of("s")))).fetch(source);
		// Both rows are stored even though the head moved between reads.
		assertEquals(2, committing.getRows("s").size());
	}
}
