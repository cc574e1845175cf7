/*
 * Spring configuration that exposes a JdbcDiscoveryService as the IJdbcDiscoveryService bean;
 * @Lazy(false) makes the context create it eagerly at startup instead of on first injection.
 */
package com.ixdaro.vallarel.loading.sql.private_;

import com.ixdaro.vallarel.server.base.private_.pivot.graphql.service.IJdbcDiscoveryService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

@Configuration
@Lazy(false)
public class JdbcDataSourceDataModelServiceConfiguration {

  @Bean
  public IJdbcDiscoveryService jdbcDiscoveryService() {
    return new JdbcDiscoveryService();
  }
}
