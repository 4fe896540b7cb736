spring:
  application:
    name: ${application.name}
