/* Stand-in for the core library's health event filter: the real class is not in this project. */
package com.ixdaro.tech.observability.internal.health;

import com.ixdaro.tech.observability.api.health.IHealthEvent;
import com.ixdaro.tech.observability.api.health.ITagAcceptor;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * Accepts the events having a tag that matches a pattern ({@code *} for any characters) of the
 * specification, at a level at least the JUL level of that pattern.
 */
public final class TagAcceptor implements ITagAcceptor {

	/** Minimal JUL level by tag pattern (as a regular expression). */
	private final Map<String, Level> levels;

	private TagAcceptor(final Map<String, Level> levels) {
		this.levels = levels;
	}

	/**
	 * @param specification comma separated {@code pattern=LEVEL} entries, such as {@code jdbc*=FINE}
	 */
	public static TagAcceptor createFromStringSpecification(final String specification) {
		final Map<String, Level> levels = new LinkedHashMap<>();
		for (final String entry : specification.split(",")) {
			final String[] patternAndLevel = entry.trim().split("=");
			levels.put(patternAndLevel[0].replace("*", ".*"), Level.parse(patternAndLevel[1]));
		}
		return new TagAcceptor(levels);
	}

	@Override
	public boolean accept(final IHealthEvent event) {
		final int level = switch (event.getLevel()) {
			case ERROR -> Level.SEVERE.intValue();
			case WARN -> Level.WARNING.intValue();
			case INFO -> Level.INFO.intValue();
			case DEBUG -> Level.FINE.intValue();
			case TRACE -> Level.FINEST.intValue();
		};
		return levels.entrySet().stream().anyMatch(
				e -> level >= e.getValue().intValue() && event.getTags().stream().anyMatch(tag -> tag.matches(e.getKey())));
	}
}
