/*
 * Checks that filterConnectionAttributes keeps only provided entries whose keys are in the
 * required list: password is dropped and the missing instanceurl is not added.
 */
package com.vallalor.utils;

import static org.junit.Assert.assertEquals;

import com.google.common.collect.ImmutableMap;

import java.util.Arrays;

import org.junit.Test;

public class OAuthAttrsHelperTest {

  @Test
  public void filterKeepsOnlyProvidedRequiredAttributes() {
    assertEquals(ImmutableMap.of("class", "snowflake"),
        OAuthAttrsHelper.filterConnectionAttributes(
            ImmutableMap.of("class", "snowflake", "password", "secret"),
            Arrays.asList("class", "instanceurl")));
  }
}
