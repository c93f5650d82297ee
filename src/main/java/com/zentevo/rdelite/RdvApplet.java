package com.zentevo.rdelite;

import java.applet.Applet;
import java.awt.BorderLayout;

/** The viewer as a browser loads it: the controller is the host that served the page. */
public class RdvApplet extends Applet {
  private Rdv view;

  public void init() {
    view = new Rdv(this);
    setLayout(new BorderLayout());
    add(view);
    view.init();
  }

  public void destroy() {
    view.destroy();
  }
}
