package com.jalrivio.cotizar;

import android.app.Activity;

/** TODO: la pantalla todavía no está hecha. */
public class ProductoActivity extends Activity {
}
