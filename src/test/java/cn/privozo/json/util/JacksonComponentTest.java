/*
 * Checks how the application's ObjectMapper, as the @JsonTest slice builds it, writes and reads
 * Date and java.time values. Unannotated properties and root values use the default patterns
 * yyyy-MM-dd HH:mm:ss, yyyy-MM-dd and HH:mm:ss, and a @JsonFormat pattern overrides them for its
 * own property only. Every test compares against the fixed moment DATE_TIME or the equal Date
 * DATE. The tests also cover empty text, text that fails to parse, annotations with no pattern,
 * and concurrent writes of Date.
 */
package cn.privozo.json.util;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.privozo.json.Example;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.json.JsonTest;

/**
 * Runs JacksonComponent through the ObjectMapper that Spring Boot builds and registers it in.
 */
@JsonTest
class JacksonComponentTest
{
	/**
	 * Hour, minute and second are nonzero, so a pattern that drops the time, such as yyyy-MM-dd,
	 * visibly changes the text.
	 */
	private static final LocalDateTime DATE_TIME = LocalDateTime.of(2020, 1, 2, 3, 4, 5);

	/**
	 * Built in the JVM default zone, so the expected strings below hold only if the mapper also
	 * formats and parses Date in that zone.
	 */
	private static final Date DATE = Date.from(DATE_TIME.atZone(ZoneId.systemDefault()).toInstant());

	@Autowired
	private ObjectMapper objectMapper;

	// Jackson picks a Date property's serializer as it first writes it, and formattedDate comes
	// first in Example, so a pattern leaked to the shared default serializer would reach date.
	@Test
	void writesDate() throws Exception
	{
		Example example = new Example();
		example.date = DATE;
		example.formattedDate = DATE;
		assertThat(this.objectMapper.writeValueAsString(example))
				.contains("\"date\":\"2020-01-02 03:04:05\"", "\"formattedDate\":\"02/01/2020\"");
	}

	// Root values and unannotated Date properties share one serializer, so writes from several threads
	// must not mix.
	@Test
	void writesDateFromManyThreads() throws Exception
	{
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
		List<Callable<Boolean>> writes = new ArrayList<>();
		// Each of the 4000 days has its own expected text: day 0 gives "2020-01-02 03:04:05" and
		// day 1 gives "2020-01-03 03:04:05". If shared formatter state mixed two threads, a task
		// would return another task's date and fail the comparison.
		for (int day = 0; day < 4000; day++)
		{
			LocalDateTime dateTime = DATE_TIME.plusDays(day);
			Date date = Date.from(dateTime.atZone(ZoneId.systemDefault()).toInstant());
			String text = "\"" + dateTime.format(formatter) + "\"";
			// The task returns a boolean rather than asserting, so any mismatch is checked on the
			// test thread through Future.get.
			writes.add(() -> text.equals(this.objectMapper.writeValueAsString(date)));
		}
		ExecutorService executor = Executors.newFixedThreadPool(4);
		try
		{
			// invokeAll blocks until every task is done, and get rethrows a task's exception
			// wrapped in ExecutionException.
			for (Future<Boolean> write : executor.invokeAll(writes))
			{
				assertThat(write.get()).isTrue();
			}
		}
		finally
		{
			// Runs even when an assertion fails, so the pool's threads are not left running.
			executor.shutdown();
		}
	}

	@Test
	void readsDate() throws Exception
	{
		Example example = this.objectMapper.readValue(
				"{\"date\":\"2020-01-02 03:04:05\",\"formattedDate\":\"02/01/2020\"}", Example.class);
		assertThat(example.date).isEqualTo(DATE);
		// The dd/MM/yyyy pattern has no time part, so the value reads as midnight in the default
		// zone. Day comes first, so 02/01/2020 is 2 January, not 1 February.
		assertThat(example.formattedDate).isEqualTo(
				Date.from(LocalDate.of(2020, 1, 2).atStartOfDay(ZoneId.systemDefault()).toInstant()));
	}

	@Test
	void writesLocalDateTime() throws Exception
	{
		Example example = new Example();
		example.dateTime = DATE_TIME;
		example.formattedDateTime = DATE_TIME;
		// The yyyy-MM-dd pattern drops 03:04:05 from formattedDateTime, while dateTime keeps the
		// default pattern.
		assertThat(this.objectMapper.writeValueAsString(example))
				.contains("\"dateTime\":\"2020-01-02 03:04:05\"", "\"formattedDateTime\":\"2020-01-02\"");
	}

	// A yyyy-MM-dd pattern reads as midnight.
	@Test
	void readsLocalDateTime() throws Exception
	{
		Example example = this.objectMapper.readValue(
				"{\"dateTime\":\"2020-01-02 03:04:05\",\"formattedDateTime\":\"2020-01-02\"}", Example.class);
		assertThat(example.dateTime).isEqualTo(DATE_TIME);
		assertThat(example.formattedDateTime).isEqualTo(LocalDateTime.of(2020, 1, 2, 0, 0));
	}

	@Test
	void writesLocalDate() throws Exception
	{
		Example example = new Example();
		example.localDate = DATE_TIME.toLocalDate();
		assertThat(this.objectMapper.writeValueAsString(example)).contains("\"localDate\":\"2020-01-02\"");
	}

	@Test
	void readsLocalDate() throws Exception
	{
		assertThat(this.objectMapper.readValue("{\"localDate\":\"2020-01-02\"}", Example.class).localDate)
				.isEqualTo(DATE_TIME.toLocalDate());
	}

	@Test
	void writesLocalTime() throws Exception
	{
		Example example = new Example();
		example.localTime = DATE_TIME.toLocalTime();
		assertThat(this.objectMapper.writeValueAsString(example)).contains("\"localTime\":\"03:04:05\"");
	}

	@Test
	void readsLocalTime() throws Exception
	{
		assertThat(this.objectMapper.readValue("{\"localTime\":\"03:04:05\"}", Example.class).localTime)
				.isEqualTo(DATE_TIME.toLocalTime());
	}

	@Test
	void readsEmptyTextAsNull() throws Exception
	{
		// An empty string reads as null for all four unannotated types instead of raising a parse
		// error.
		Example example = this.objectMapper.readValue(
				"{\"date\":\"\",\"dateTime\":\"\",\"localDate\":\"\",\"localTime\":\"\"}", Example.class);
		assertThat(example.date).isNull();
		assertThat(example.dateTime).isNull();
		assertThat(example.localDate).isNull();
		assertThat(example.localTime).isNull();
	}

	@Test
	void failsOnTextNotMatchingThePattern()
	{
		// Both calls fail with JsonMappingException, but the root cause shows the parser used:
		// java.text.ParseException for Date and DateTimeParseException for the java.time types.
		assertThatThrownBy(() -> this.objectMapper.readValue("{\"date\":\"5 past 6\"}", Example.class))
				.isInstanceOf(JsonMappingException.class).hasRootCauseInstanceOf(ParseException.class);
		assertThatThrownBy(() -> this.objectMapper.readValue("{\"localTime\":\"5 past 6\"}", Example.class))
				.isInstanceOf(JsonMappingException.class).hasRootCauseInstanceOf(DateTimeParseException.class);
	}

	// A root value has no property, so the default pattern serves it.
	@Test
	void writesAndReadsRootValueWithDefaultPattern() throws Exception
	{
		assertThat(this.objectMapper.writeValueAsString(DATE)).isEqualTo("\"2020-01-02 03:04:05\"");
		assertThat(this.objectMapper.readValue("\"2020-01-02 03:04:05\"", Date.class)).isEqualTo(DATE);
	}

	// A @JsonFormat with no pattern, such as one that gives only the shape, keeps the default patterns.
	@Test
	void writesAndReadsWithDefaultPatternWhenFormatHasNoPattern() throws Exception
	{
		NoPattern noPattern = new NoPattern();
		noPattern.date = DATE;
		noPattern.dateTime = DATE_TIME;
		noPattern.localDate = DATE_TIME.toLocalDate();
		noPattern.localTime = DATE_TIME.toLocalTime();
		// The whole JSON is compared, not just substrings, so the test also pins the field order
		// and shows that no other property is written.
		String json = "{\"date\":\"2020-01-02 03:04:05\",\"dateTime\":\"2020-01-02 03:04:05\","
				+ "\"localDate\":\"2020-01-02\",\"localTime\":\"03:04:05\"}";
		assertThat(this.objectMapper.writeValueAsString(noPattern)).isEqualTo(json);
		NoPattern read = this.objectMapper.readValue(json, NoPattern.class);
		assertThat(read.date).isEqualTo(DATE);
		assertThat(read.dateTime).isEqualTo(DATE_TIME);
		assertThat(read.localDate).isEqualTo(DATE_TIME.toLocalDate());
		assertThat(read.localTime).isEqualTo(DATE_TIME.toLocalTime());
	}

	/**
	 * Each field gives shape STRING but no pattern, so each type must fall back to its default
	 * pattern when written and read.
	 */
	static class NoPattern
	{
		@JsonFormat(shape = JsonFormat.Shape.STRING)
		public Date date;

		@JsonFormat(shape = JsonFormat.Shape.STRING)
		public LocalDateTime dateTime;

		@JsonFormat(shape = JsonFormat.Shape.STRING)
		public LocalDate localDate;

		@JsonFormat(shape = JsonFormat.Shape.STRING)
		public LocalTime localTime;
	}
}
