/*
 * Stand-in for MAUI's generated Java base of the application: a plain Application.
 */
package crc6488302ad6e9e4df1a;

public class MauiApplication extends android.app.Application {
}
