/*
 * Draws small line icons scaled from a 24 by 24 unit grid into whatever square fits the view. The
 * constructor fixes which icon to draw and sets up one shared round-capped stroke paint. onDraw
 * works out the scale and centring offset, then picks a shape by tipo. Most shapes are built into
 * one Path that is stroked once at the end, but some also draw circles or arcs directly on the
 * canvas. An unrecognised tipo leaves the path empty, so nothing is drawn.
 */
package com.jalrivio.cotizar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

/** Íconos dibujados a mano con trazos vectoriales, sobre una grilla de 24x24. */
public class Icono extends View {
  /**
   * Values for tipo, chosen once in the constructor; a switch in onDraw picks the shape from them.
   */
  public static final int CASA = 0;
  public static final int COTIZAR = 1;
  public static final int PRODUCTO = 2;
  public static final int VEHICULO = 3;
  public static final int PERFIL = 4;
  public static final int MONEDA = 5;
  public static final int LISTA = 6;
  public static final int MAS = 7;
  public static final int CHAT = 8;
  public static final int CLIP = 9;
  public static final int ENVIAR = 10;
  public static final int MIC = 11;
  public static final int MENU = 12;

  /**
   * Only stroke style is ever used, so every shape, even the circles, appears as an outline in the
   * paint's color.
   */
  private final Paint pincel = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final int tipo;

  public Icono(Context c, int tipo, int color) {
    super(c);
    this.tipo = tipo;
    pincel.setStyle(Paint.Style.STROKE);
    pincel.setStrokeCap(Paint.Cap.ROUND);
    pincel.setStrokeJoin(Paint.Join.ROUND);
    pincel.setColor(color);
  }

  /**
   * Recolors the icon in place; invalidate makes the new color show on the next draw.
   */
  public void color(int c) { pincel.setColor(c); invalidate(); }

  @Override
  protected void onDraw(Canvas lienzo) {
    float w = getWidth(), h = getHeight();
    // The drawing square is the shorter side, centred on the longer one; for a 48 by 60 view, lado
    // is 48, ox is 0 and oy is 6.
    float lado = Math.min(w, h), ox = (w - lado) / 2, oy = (h - lado) / 2;
    // The stroke scales with the icon at about 2 grid units wide, so a 48 px icon gets a 4.08 px
    // line.
    pincel.setStrokeWidth(lado * 0.085f);
    // One grid unit in pixels; in the 48 by 60 example e is 2, so grid point (12,3) lands at pixel
    // (24,12).
    float e = lado / 24f;
    Path p = new Path();

    switch (tipo) {
      case CASA -> {
        p.moveTo(x(3, e, ox), y(11, e, oy)); p.lineTo(x(12, e, ox), y(3, e, oy)); p.lineTo(x(21, e, ox), y(11, e, oy));
        p.moveTo(x(5, e, ox), y(10, e, oy)); p.lineTo(x(5, e, ox), y(21, e, oy)); p.lineTo(x(19, e, ox), y(21, e, oy)); p.lineTo(x(19, e, ox), y(10, e, oy));
        p.moveTo(x(10, e, ox), y(21, e, oy)); p.lineTo(x(10, e, ox), y(15, e, oy)); p.lineTo(x(14, e, ox), y(15, e, oy)); p.lineTo(x(14, e, ox), y(21, e, oy));
      }
      case COTIZAR -> {
        p.moveTo(x(6, e, ox), y(2, e, oy)); p.lineTo(x(15, e, ox), y(2, e, oy)); p.lineTo(x(19, e, ox), y(6, e, oy));
        p.lineTo(x(19, e, ox), y(22, e, oy)); p.lineTo(x(6, e, ox), y(22, e, oy)); p.close();
        p.moveTo(x(9, e, ox), y(10, e, oy)); p.lineTo(x(16, e, ox), y(10, e, oy));
        p.moveTo(x(9, e, ox), y(14, e, oy)); p.lineTo(x(16, e, ox), y(14, e, oy));
        p.moveTo(x(9, e, ox), y(18, e, oy)); p.lineTo(x(13, e, ox), y(18, e, oy));
      }
      case PRODUCTO -> {
        p.moveTo(x(12, e, ox), y(2, e, oy)); p.lineTo(x(21, e, ox), y(7, e, oy)); p.lineTo(x(21, e, ox), y(17, e, oy));
        p.lineTo(x(12, e, ox), y(22, e, oy)); p.lineTo(x(3, e, ox), y(17, e, oy)); p.lineTo(x(3, e, ox), y(7, e, oy)); p.close();
        p.moveTo(x(3, e, ox), y(7, e, oy)); p.lineTo(x(12, e, ox), y(12, e, oy)); p.lineTo(x(21, e, ox), y(7, e, oy));
        p.moveTo(x(12, e, ox), y(12, e, oy)); p.lineTo(x(12, e, ox), y(22, e, oy));
      }
      case VEHICULO -> {
        p.moveTo(x(3, e, ox), y(16, e, oy)); p.lineTo(x(3, e, ox), y(12, e, oy)); p.lineTo(x(6, e, ox), y(7, e, oy));
        p.lineTo(x(18, e, ox), y(7, e, oy)); p.lineTo(x(21, e, ox), y(12, e, oy)); p.lineTo(x(21, e, ox), y(16, e, oy)); p.close();
        p.moveTo(x(3, e, ox), y(12, e, oy)); p.lineTo(x(21, e, ox), y(12, e, oy));
        // The car body is stroked here because this case returns before the shared drawPath at the
        // end, and the wheels go on top of it.
        lienzo.drawPath(p, pincel);
        lienzo.drawCircle(x(7.5f, e, ox), y(17.5f, e, oy), 2 * e, pincel);
        lienzo.drawCircle(x(16.5f, e, ox), y(17.5f, e, oy), 2 * e, pincel);
        return;
      }
      case PERFIL -> {
        lienzo.drawCircle(x(12, e, ox), y(8, e, oy), 4 * e, pincel);
        // The oval runs from y 14 to 30, centred at 22; sweeping 180 degrees from 180 draws only
        // its top half, so the shoulders stay inside the grid.
        lienzo.drawArc(new RectF(x(4, e, ox), y(14, e, oy), x(20, e, ox), y(30, e, oy)), 180, 180, false, pincel);
        // Returns early: the path is never filled for this icon, so the final drawPath would add
        // nothing.
        return;
      }
      case MONEDA -> {
        // The ring is drawn at once, and the S-shaped stroke and bar added to p are drawn over it
        // at the end.
        lienzo.drawCircle(x(12, e, ox), y(12, e, oy), 9.5f * e, pincel);
        p.moveTo(x(15, e, ox), y(8.5f, e, oy)); p.lineTo(x(10.5f, e, ox), y(8.5f, e, oy));
        p.cubicTo(x(8, e, ox), y(8.5f, e, oy), x(8, e, ox), y(12, e, oy), x(10.5f, e, ox), y(12, e, oy));
        p.lineTo(x(13.5f, e, ox), y(12, e, oy));
        p.cubicTo(x(16, e, ox), y(12, e, oy), x(16, e, ox), y(15.5f, e, oy), x(13.5f, e, ox), y(15.5f, e, oy));
        p.lineTo(x(9, e, ox), y(15.5f, e, oy));
        p.moveTo(x(12, e, ox), y(6.5f, e, oy)); p.lineTo(x(12, e, ox), y(17.5f, e, oy));
      }
      case LISTA -> {
        for (int i = 0; i < 3; i++) {
          float yy = y(6 + i * 6, e, oy);
          p.moveTo(x(9, e, ox), yy); p.lineTo(x(21, e, ox), yy);
          // A radius of 0.8 units under a stroke about 2 units wide closes the ring into a solid
          // dot; the three rows sit at y 6, 12 and 18.
          lienzo.drawCircle(x(4.5f, e, ox), yy, 0.8f * e, pincel);
        }
      }
      case MAS -> {
        p.moveTo(x(12, e, ox), y(5, e, oy)); p.lineTo(x(12, e, ox), y(19, e, oy));
        p.moveTo(x(5, e, ox), y(12, e, oy)); p.lineTo(x(19, e, ox), y(12, e, oy));
      }
      case CHAT -> {
        RectF globo = new RectF(x(3, e, ox), y(4, e, oy), x(21, e, ox), y(17, e, oy));
        p.addRoundRect(globo, 3 * e, 3 * e, Path.Direction.CW);
        p.moveTo(x(8, e, ox), y(17, e, oy)); p.lineTo(x(6, e, ox), y(21, e, oy));
        p.lineTo(x(12, e, ox), y(17, e, oy));
        p.moveTo(x(8, e, ox), y(10.5f, e, oy)); p.lineTo(x(16, e, ox), y(10.5f, e, oy));
      }
      case CLIP -> {
        p.moveTo(x(20, e, ox), y(11, e, oy)); p.lineTo(x(11.5f, e, ox), y(19.5f, e, oy));
        p.cubicTo(x(9, e, ox), y(22, e, oy), x(4, e, ox), y(18, e, oy), x(6.5f, e, ox), y(15, e, oy));
        p.lineTo(x(15, e, ox), y(6.5f, e, oy));
        p.cubicTo(x(17, e, ox), y(4.5f, e, oy), x(20, e, ox), y(7.5f, e, oy), x(18, e, ox), y(9.5f, e, oy));
        p.lineTo(x(10, e, ox), y(17.5f, e, oy));
        p.cubicTo(x(9, e, ox), y(18.5f, e, oy), x(7.5f, e, ox), y(17, e, oy), x(8.5f, e, ox), y(16, e, oy));
        p.lineTo(x(15.5f, e, ox), y(9, e, oy));
      }
      case ENVIAR -> {
        p.moveTo(x(3, e, ox), y(11, e, oy)); p.lineTo(x(21, e, ox), y(3, e, oy)); p.lineTo(x(14, e, ox), y(21, e, oy));
        p.lineTo(x(11, e, ox), y(13, e, oy)); p.close();
        // The extra line from the fold back to the tip marks the crease inside the closed arrow
        // outline.
        p.moveTo(x(11, e, ox), y(13, e, oy)); p.lineTo(x(21, e, ox), y(3, e, oy));
      }
      case MIC -> {
        RectF capsula = new RectF(x(9, e, ox), y(3, e, oy), x(15, e, ox), y(14, e, oy));
        p.addRoundRect(capsula, 3 * e, 3 * e, Path.Direction.CW);
        p.moveTo(x(5.5f, e, ox), y(11, e, oy));
        p.cubicTo(x(5.5f, e, ox), y(19, e, oy), x(18.5f, e, ox), y(19, e, oy), x(18.5f, e, ox), y(11, e, oy));
        p.moveTo(x(12, e, ox), y(17.5f, e, oy)); p.lineTo(x(12, e, ox), y(21, e, oy));
      }
      case MENU -> {
        // Three tiny circles at y 5, 12 and 19 whose thick stroke makes them read as solid dots.
        for (int i = 0; i < 3; i++) p.addCircle(x(12, e, ox), y(5 + 7 * i, e, oy), 0.6f * e, Path.Direction.CW);
      }
    }
    lienzo.drawPath(p, pincel);
  }

  /**
   * Turns a grid coordinate into pixels: scale by e, then shift by the centring offset. y works
   * the same way on the other axis.
   */
  private static float x(float u, float e, float o) { return o + u * e; }
  private static float y(float u, float e, float o) { return o + u * e; }
}
