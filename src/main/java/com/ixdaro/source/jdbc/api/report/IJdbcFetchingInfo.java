package com.ixdaro.source.jdbc.api.report;

import com.ixdaro.source.common.api.ITopicParsingReport;

import java.time.Duration;
import java.util.Collection;

/**
 * Afterthought of the fetching of a JDBC Source.
 *
 */
public interface IJdbcFetchingInfo extends ITopicParsingReport {
	/**
	 * Returns the name of the topic.
	 * 
	 * @return the name of the topic
	 */
	String getTopic();
	
	/**
	 * Returns the total time to fully complete the load.
	 * 
	 * @return the total time it took to complete the load: fetching until records are added
	 *         to the datastore
	 */
	Duration getCompletionTime();
	
	
	/**
	 * Returns the average queue occupancy percentage during the load.
	 * 
	 * @return the average queue occupancy percentage between 0 and 1
	 */
	double getAverageQueueOccupancyRatio();
	
	/**
	 * Returns the total number of records written to the source queue to be published.
	 * This number is normally equal to {@link #getTotalFetchedLineCount()}.
	 * 
	 * @return the total number of rows written to the source queue
	 */
	long getSubmittedRows();
	
	/**
	 * Returns the total number of lines fetched from the source.
	 * 
	 * @return the total number of lines fetched
	 * 
	 * @see #getFetchingTime()
	 */
	long getTotalFetchedLineCount();

	/**
	 * Returns the total number of fetched rows that were published into the source queue.
	 * 
	 * @return the total number of published rows
	 */
	long getTotalPublishedRecords();
	
	/**
	 * Returns the total time of requesting data from the Warehouse.
	 * 
	 * @return time used to retrieve the data from warehouse
	 * 
	 * @see #getPublicationTime()
	 */
	Duration getFetchingTime();
	
	/**
	 * Returns the total time for record ingestion.
	 * 
	 * @return time for records ingestion
	 */
	Duration getPublicationTime();
	
	/**
	 * Returns the prepared statement used to retrieve the data fetched for this load. 
	 * 
	 * @return the prepared statement used for fetching
	 */
	String getPreparedStatement();
	
	/**
	 * Returns the collection of all column names of the data source.
	 * 
	 * @return the column names in the order they appear
	 */
	Collection<String> getColumns();
}
