/*
 * Converts java.util.Date, LocalDateTime, LocalDate and LocalTime values to and from JSON strings.
 * Each uses a fixed default pattern, or the pattern from the property's @JsonFormat annotation
 * when that pattern is non-empty. Jackson first calls createContextual for a property, and that
 * call returns an instance holding the chosen pattern, which later serialize or deserialize calls
 * on that instance read. Only the pattern attribute of @JsonFormat is used, so the annotation's
 * timezone, locale and shape settings have no effect here. Each serializer shares its default
 * pattern with the matching deserializer, so unannotated values read back in the form they were
 * written.
 */
package cn.privozo.json.util;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.ContextualDeserializer;
import com.fasterxml.jackson.databind.ser.ContextualSerializer;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Objects;

import org.springframework.boot.jackson.JsonComponent;
import org.springframework.util.StringUtils;

/**
 * Spring Boot registers the nested JsonSerializer and JsonDeserializer classes of a class marked
 * this way with its Jackson ObjectMapper, matched to the type each one handles.
 */
@JsonComponent
public class JacksonComponent
{
	public static class DateSerializer extends JsonSerializer<Date> implements ContextualSerializer
	{
		/**
		 * This is a template formatter that serialize clones instead of using it directly. It is
		 * replaced only on the fresh instances that createContextual builds.
		 */
		private DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		@Override
		public void serialize(Date date, JsonGenerator jsonGenerator,
				SerializerProvider serializerProvider) throws IOException
		{
			if (Objects.isNull(date))
			{
				return;
			}
			// SimpleDateFormat is not thread-safe, so each write formats with its own copy.
			jsonGenerator.writeString(((DateFormat) df.clone()).format(date));
		}

		@Override
		public JsonSerializer<?> createContextual(SerializerProvider prov,
				BeanProperty property)
		{
			if (Objects.isNull(property))
			{
				return this;
			}
			JsonFormat jsonFormat = property.getAnnotation(JsonFormat.class);
			// hasLength rejects both a null and an empty pattern, and @JsonFormat's pattern
			// defaults to empty. An annotation that sets only timezone or shape therefore still
			// falls through to the default pattern.
			if (Objects.nonNull(jsonFormat) && StringUtils.hasLength(jsonFormat.pattern()))
			{
				// a separate instance per property, so the pattern does not leak to other properties
				DateSerializer serializer = new DateSerializer();
				// An invalid pattern throws IllegalArgumentException here, while Jackson resolves
				// the property, rather than on the first write.
				serializer.df = new SimpleDateFormat(jsonFormat.pattern());
				return serializer;
			}
			// Properties with no pattern share this one instance and its default formatter.
			return this;
		}
	}

	public static class DateDeserializer extends JsonDeserializer<Date>
			implements ContextualDeserializer
	{

		/**
		 * A null value selects the default pattern. The field is set only through the constructor
		 * that createContextual calls.
		 */
		private JsonFormat format;

		@Override
		public Date deserialize(JsonParser jsonParser,
				DeserializationContext deserializationContext)
				throws IOException
		{
			// StringUtils.isEmpty treats null and "" alike, so an empty JSON string becomes a null
			// Date instead of a parse error.
			if (!Objects.isNull(jsonParser)
					&& !StringUtils.isEmpty(jsonParser.getText()))
			{
				try
				{
					// Without a @JsonFormat pattern the field uses the same default pattern that
					// DateSerializer writes, so values written here read back.
					if (Objects.isNull(this.format))
					{
						// A new SimpleDateFormat on every call keeps threads from sharing one. It
						// parses in the JVM default time zone, because the annotation's timezone
						// is never read.
						return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
								.parse(jsonParser.getText());
					}
					return new SimpleDateFormat(this.format.pattern())
							.parse(jsonParser.getText());
				}
				catch (ParseException e)
				{
					// A parse failure leaves as an unchecked RuntimeException wrapping the
					// ParseException, not as a Jackson mapping exception.
					throw new RuntimeException(e);
				}
			}
			return null;
		}

		@Override
		public JsonDeserializer<?> createContextual(DeserializationContext ctxt,
				BeanProperty property) throws JsonMappingException
		{
			if (Objects.isNull(property))
			{
				// A null property covers values not reached through a bean property, such as a
				// root value, and these get the default pattern.
				return new DateDeserializer();
			}
			JsonFormat annotation = property.getAnnotation(JsonFormat.class);
			if (Objects.isNull(annotation) || !StringUtils.hasLength(annotation.pattern()))
			{
				return new DateDeserializer();
			}
			// Each property with a pattern gets its own instance holding its own @JsonFormat, so
			// patterns never mix between properties.
			return new DateDeserializer(annotation);
		}

		public DateDeserializer()
		{
		}

		public DateDeserializer(final JsonFormat format)
		{
			this.format = format;
		}
	}

	/**
	 * Writes LocalDateTime values as text, building a new DateTimeFormatter for each value
	 * written.
	 */
	public static class LocalDateTimeSerializer
			extends JsonSerializer<LocalDateTime> implements ContextualSerializer
	{
		/**
		 * A null value selects "yyyy-MM-dd HH:mm:ss". A non-null value is set only once per
		 * annotated property, through the constructor.
		 */
		private JsonFormat format;

		@Override
		public void serialize(LocalDateTime localDateTime, JsonGenerator jsonGenerator,
				SerializerProvider serializerProvider) throws IOException
		{
			if (Objects.isNull(localDateTime))
			{
				return;
			}
			if (Objects.isNull(this.format))
			{
				jsonGenerator.writeString(localDateTime
						.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
				return;
			}
			// The pattern is compiled only here, so an invalid @JsonFormat pattern fails with
			// IllegalArgumentException on the first value written rather than when the property is
			// resolved.
			jsonGenerator.writeString(
					localDateTime.format(DateTimeFormatter.ofPattern(this.format.pattern())));
		}

		@Override
		public JsonSerializer<?> createContextual(SerializerProvider prov,
				BeanProperty property) throws JsonMappingException
		{
			if (Objects.isNull(property))
			{
				return new LocalDateTimeSerializer();
			}
			JsonFormat annotation = property.getAnnotation(JsonFormat.class);
			if (Objects.isNull(annotation) || !StringUtils.hasLength(annotation.pattern()))
			{
				return new LocalDateTimeSerializer();
			}
			return new LocalDateTimeSerializer(annotation);
		}

		public LocalDateTimeSerializer(final JsonFormat format)
		{
			this.format = format;
		}

		public LocalDateTimeSerializer()
		{
		}
	}

	/**
	 * Reads LocalDateTime values, and it also accepts a date-only pattern by supplying midnight as
	 * the time.
	 */
	public static class LocalDateTimeDeserializer
			extends JsonDeserializer<LocalDateTime> implements ContextualDeserializer
	{

		private JsonFormat format;

		@Override
		public LocalDateTime deserialize(JsonParser jsonParser,
				DeserializationContext deserializationContext) throws IOException
		{
			// Null or empty text yields null instead of reaching the parser.
			if (!Objects.isNull(jsonParser) && !StringUtils.isEmpty(jsonParser.getText()))
			{
				if (Objects.isNull(this.format))
				{
					return LocalDateTime.parse(jsonParser.getText(),
							DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
				}
				else
				{
					// A date-only pattern cannot fill a LocalDateTime because it has no time
					// fields. The text therefore gets " 00:00:00" appended and the pattern becomes
					// "yyyy-MM-dd HH:mm:ss", so the result is midnight of the given day.
					if ("yyyy-MM-dd".equalsIgnoreCase(this.format.pattern()))
					{
						return LocalDateTime.parse(jsonParser.getText() + " 00:00:00",
								DateTimeFormatter.ofPattern(format.pattern() + " HH:mm:ss"));
					}
					else
					{
						// Any other pattern must supply every field LocalDateTime.parse needs. A
						// mismatch throws DateTimeParseException, which propagates unchecked.
						return LocalDateTime.parse(jsonParser.getText(),
								DateTimeFormatter.ofPattern(format.pattern()));
					}
				}
			}
			return null;
		}

		@Override
		public JsonDeserializer<?> createContextual(DeserializationContext ctxt,
				BeanProperty property) throws JsonMappingException
		{
			if (Objects.isNull(property))
			{
				return new LocalDateTimeDeserializer();
			}
			JsonFormat annotation = property.getAnnotation(JsonFormat.class);
			// The same rule as the Date classes applies: an annotation without a non-empty pattern
			// gives an instance with the default pattern.
			if (Objects.isNull(annotation) || !StringUtils.hasLength(annotation.pattern()))
			{
				return new LocalDateTimeDeserializer();
			}
			return new LocalDateTimeDeserializer(annotation);
		}

		public LocalDateTimeDeserializer()
		{
		}

		public LocalDateTimeDeserializer(final JsonFormat format)
		{
			this.format = format;
		}
	}

	public static class LocalDateSerializer extends JsonSerializer<LocalDate>
			implements ContextualSerializer
	{
		/**
		 * A null value selects "yyyy-MM-dd".
		 */
		private JsonFormat format;

		@Override
		public void serialize(LocalDate localDate, JsonGenerator jsonGenerator,
				SerializerProvider serializerProvider) throws IOException
		{
			if (Objects.isNull(localDate))
			{
				return;
			}
			if (Objects.isNull(this.format))
			{
				jsonGenerator.writeString(
						localDate.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
				return;
			}
			// As with the other java.time serializers, the annotated pattern is compiled on each
			// write, and an invalid one fails here.
			jsonGenerator.writeString(
					localDate.format(DateTimeFormatter.ofPattern(this.format.pattern())));
		}

		@Override
		public JsonSerializer<?> createContextual(SerializerProvider prov,
				BeanProperty property) throws JsonMappingException
		{
			if (Objects.isNull(property))
			{
				return new LocalDateSerializer();
			}
			JsonFormat annotation = property.getAnnotation(JsonFormat.class);
			if (Objects.isNull(annotation) || !StringUtils.hasLength(annotation.pattern()))
			{
				return new LocalDateSerializer();
			}
			return new LocalDateSerializer(annotation);
		}

		public LocalDateSerializer(final JsonFormat format)
		{
			this.format = format;
		}

		public LocalDateSerializer()
		{
		}
	}

	public static class LocalDateDeserializer
			extends JsonDeserializer<LocalDate> implements ContextualDeserializer
	{

		private JsonFormat format;

		@Override
		public LocalDate deserialize(JsonParser jsonParser,
				DeserializationContext deserializationContext) throws IOException
		{
			// Null or "" text gives a null LocalDate.
			if (!Objects.isNull(jsonParser) && !StringUtils.isEmpty(jsonParser.getText()))
			{
				if (Objects.isNull(this.format))
				{
					// The whole text must match the pattern. A value that carries a trailing time
					// part throws DateTimeParseException.
					return LocalDate.parse(jsonParser.getText(),
							DateTimeFormatter.ofPattern("yyyy-MM-dd"));
				}
				else
				{
					return LocalDate.parse(jsonParser.getText(),
							DateTimeFormatter.ofPattern(this.format.pattern()));
				}
			}
			return null;
		}

		@Override
		public JsonDeserializer<?> createContextual(DeserializationContext ctxt,
				BeanProperty property) throws JsonMappingException
		{
			if (Objects.isNull(property))
			{
				return new LocalDateDeserializer();
			}
			JsonFormat annotation = property.getAnnotation(JsonFormat.class);
			if (Objects.isNull(annotation) || !StringUtils.hasLength(annotation.pattern()))
			{
				return new LocalDateDeserializer();
			}
			// This mirrors the serializer's createContextual, so one @JsonFormat pattern on a
			// property governs both reading and writing it.
			return new LocalDateDeserializer(annotation);
		}

		public LocalDateDeserializer()
		{
		}

		public LocalDateDeserializer(final JsonFormat format)
		{
			this.format = format;
		}
	}

	public static class LocalTimeSerializer extends JsonSerializer<LocalTime>
			implements ContextualSerializer
	{
		/**
		 * A null value selects "HH:mm:ss", so seconds are written and any fraction of a second is
		 * dropped.
		 */
		private JsonFormat format;

		@Override
		public void serialize(LocalTime localTime, JsonGenerator jsonGenerator,
				SerializerProvider serializerProvider) throws IOException
		{
			if (Objects.isNull(localTime))
			{
				return;
			}
			if (Objects.isNull(this.format))
			{
				jsonGenerator.writeString(
						localTime.format(DateTimeFormatter.ofPattern("HH:mm:ss")));
				return;
			}
			jsonGenerator.writeString(
					localTime.format(DateTimeFormatter.ofPattern(this.format.pattern())));
		}

		@Override
		public JsonSerializer<?> createContextual(SerializerProvider prov,
				BeanProperty property) throws JsonMappingException
		{
			if (Objects.isNull(property))
			{
				return new LocalTimeSerializer();
			}
			JsonFormat annotation = property.getAnnotation(JsonFormat.class);
			if (Objects.isNull(annotation) || !StringUtils.hasLength(annotation.pattern()))
			{
				return new LocalTimeSerializer();
			}
			return new LocalTimeSerializer(annotation);
		}

		public LocalTimeSerializer(final JsonFormat format)
		{
			this.format = format;
		}

		public LocalTimeSerializer()
		{
		}
	}

	public static class LocalTimeDeserializer
			extends JsonDeserializer<LocalTime> implements ContextualDeserializer
	{

		private JsonFormat format;

		@Override
		public LocalTime deserialize(JsonParser jsonParser,
				DeserializationContext deserializationContext) throws IOException
		{
			if (!Objects.isNull(jsonParser) && !StringUtils.isEmpty(jsonParser.getText()))
			{
				if (Objects.isNull(this.format))
				{
					// Input must include seconds, so text such as "09:30" fails against "HH:mm:ss"
					// with DateTimeParseException.
					return LocalTime.parse(jsonParser.getText(),
							DateTimeFormatter.ofPattern("HH:mm:ss"));
				}
				else
				{
					return LocalTime.parse(jsonParser.getText(),
							DateTimeFormatter.ofPattern(this.format.pattern()));
				}
			}
			return null;
		}

		@Override
		public JsonDeserializer<?> createContextual(DeserializationContext ctxt,
				BeanProperty property) throws JsonMappingException
		{
			if (Objects.isNull(property))
			{
				return new LocalTimeDeserializer();
			}
			JsonFormat annotation = property.getAnnotation(JsonFormat.class);
			if (Objects.isNull(annotation) || !StringUtils.hasLength(annotation.pattern()))
			{
				return new LocalTimeDeserializer();
			}
			// Each annotated property gets its own instance holding its own annotation, so
			// properties with different patterns never share state.
			return new LocalTimeDeserializer(annotation);
		}

		public LocalTimeDeserializer()
		{
		}

		public LocalTimeDeserializer(final JsonFormat format)
		{
			this.format = format;
		}
	}
}
