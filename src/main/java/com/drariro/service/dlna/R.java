package com.drariro.service.dlna;

public final class R {
  private R() {}
}
