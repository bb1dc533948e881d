package app.resources;

/**
 * Drawable ids, in the same public static non-final layout as the other tables; each value is
 * pinned in res/values/public.xml.
 */
public abstract class DrawableIds
{
	public static int dma_btn_shutter_video = 2131165312;
	public static int dma_btn_shutter_video_recording = 2131165313;
	public static int dma_ic_launcher_lucy = 2131165314;
	public static int dma_ic_stat_notify_lucy = 2131165315;
	public static int dma_transparent_icon = 2131165316;
}
