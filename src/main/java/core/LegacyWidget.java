package core;

/**
 * The same widget, refreshed at every start before API 31.
 */
public class LegacyWidget extends WidgetLauncher
{
}
