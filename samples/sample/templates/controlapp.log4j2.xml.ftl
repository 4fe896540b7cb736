<?xml version="1.0" encoding="UTF-8"?>
<Configuration status="WARN">
  <Appenders>
    <File name="file" fileName="${tsm.log.file_name_control}">
      <PatternLayout pattern="%d{ISO8601} %-5p [%t] %c{1} - %m%n"/>
    </File>
    <Console name="stderr" target="SYSTEM_ERR">
      <PatternLayout pattern="%-5p %m%n"/>
    </Console>
  </Appenders>
  <Loggers>
    <Root level="info">
      <AppenderRef ref="file"/>
      <AppenderRef ref="stderr" level="error"/>
    </Root>
  </Loggers>
</Configuration>
