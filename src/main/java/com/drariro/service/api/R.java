package com.drariro.service.api;

public final class R {
  private R() {}
}
