package cn.privozo.json;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Date;

import org.springframework.boot.Banner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * The start: an application whose component scan finds JacksonComponent. It reads one JSON object
 * from standard input with the application's ObjectMapper and prints it back on one line.
 */
@SpringBootApplication
public class Example
{
	/**
	 * Only the day survives a round trip: 02/01/2020 reads back as midnight of 2 January in the
	 * system zone.
	 */
	@JsonFormat(pattern = "dd/MM/yyyy")
	public Date formattedDate;

	public Date date;

	public LocalDateTime dateTime;

	/**
	 * Writes only the date part, and reading it back gives midnight.
	 */
	@JsonFormat(pattern = "yyyy-MM-dd")
	public LocalDateTime formattedDateTime;

	public LocalDate localDate;

	public LocalTime localTime;

	public static void main(String[] args) throws IOException
	{
		SpringApplication application = new SpringApplication(Example.class);
		// Standard output carries only the JSON line.
		application.setBannerMode(Banner.Mode.OFF);
		application.setLogStartupInfo(false);
		try (ConfigurableApplicationContext context = application.run(args))
		{
			// Taken from the context rather than built here, so the serializers JacksonComponent
			// registers apply.
			ObjectMapper objectMapper = context.getBean(ObjectMapper.class);
			Example example = objectMapper.readValue(System.in, Example.class);
			System.out.println(objectMapper.writeValueAsString(example));
		}
	}
}
