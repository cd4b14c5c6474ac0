package prirotor.map;

import prirotor.config.DataLoader;
import prirotor.config.ImageLoader;
import prirotor.config.LoadListener;
import prirotor.config.Projection;
import prirotor.map.draw.ImageBuffer;
import prirotor.map.draw.Renderer;
import prirotor.map.draw.TextFont;

/**
 * A CustomSymbol consists of an image and/or text, and can be placed
 * in a CustomLayer.
 * @see prirotor.map.CustomLayer
 */
public class CustomSymbol implements LoadListener, MapSymbol {
	private ImageBuffer icon;
	private String text;
	private int x,y;
	private boolean hasHalo;
	private int textColor;
	private boolean hasOutline;
	private int outlineColor;
	private TextFont font;
	
	public CustomSymbol() {
		icon=null;
		text=null;
		x=y=0;
		hasHalo=false;
		textColor=0xff000000;
		hasOutline=false;
		outlineColor=0xffd0d0d0;
		font=TextFont.defaultFont();
	}
	
	@Override
	public void draw(Renderer graphics,Projection mapping) {
		int[] screen=new int[2];
		screen[0]=x; screen[1]=y;
		// The same array is used as input and output of the projection.
		mapping.project(screen,screen);
		int px1=screen[0],py1=screen[1];
		int w=0,h=0;
		// did we get an icon from an event?
		if (icon!=null) {
			w=icon.getWidth();
			h=icon.getHeight();
			// draw halo as needed:
			if (hasHalo) {
				graphics.setColor(0xff000000);
				// The black frame lies one pixel outside the white fill, which lies one pixel
				// outside the icon.
				graphics.strokeRect(px1-(w/2+2),py1-(h/2+2),w+3,h+3);
				graphics.setColor(0xffffffff);
				graphics.fillRect(px1-(w/2+1),py1-(h/2+1),w+2,h+2);
			}
			// draw the icon:
			graphics.drawImage(icon,px1,py1,3);
		}
		// draw text below icon:
		int lineStart=0,y=py1+h/2,x=screen[0],newLine;
		if (text!=null && font!=null) {
			graphics.setFont(font);
			graphics.setColor(textColor);
			while(true) {
				newLine=text.indexOf('\n',lineStart);
				if (newLine==-1) {
					// we are done-draw last line:
					drawLabel(graphics,text.substring(lineStart),x,y);
					break;
				}
				// draw one line of text:
				this.drawLabel(graphics,text.substring(lineStart,newLine),x,y);
				lineStart=newLine+1;
				// Each newline in the text starts a new line one line height lower.
				y+=font.getLineHeight();
			}
		}
	}
	
	private void drawLabel(Renderer graphics,String text,int x,int y) {
		// Drawing the outline colour offset by one pixel in four directions before the text gives
		// a border.
		if (hasOutline) {
			graphics.setColor(outlineColor);
			graphics.drawText(text,x+1,y,17);
			graphics.drawText(text,x-1,y,17);
			graphics.drawText(text,x,y+1,17);
			graphics.drawText(text,x,y-1,17);
		}
		graphics.setColor(textColor);
		graphics.drawText(text,x,y,17);
	}
	
	@Override
	public void layout(int[] from,int[] to,Projection mapping) {
		// Without an icon an 8 by 8 box is used for the bounds test.
		int w=8;
		int h=8;
		// did we get an icon from an event?
		if (icon!=null) {
			w=icon.getWidth();
			h=icon.getHeight();
		}
		// scale the symbol:
		w=(int)(((double)w)*mapping.getScaleY())/mapping.getWidth();
		h=(int)(((double)h)*mapping.getScaleX())/mapping.getHeight();
		from[0]=x-w/2;
		from[1]=y-h/2;
		to[0]=from[0]+w;
		to[1]=from[1]+h;
	}
	
	public void setPosition(int x,int y) {
		this.x=x;
		this.y=y;
	}
	
	/**
	 * Requests an icon image for this symbol.
	 * @param url the image to load
	 */
	public void fireEvent(String url) {
		// Without an active DataLoader no image is requested and the symbol stays text-only.
		if (!DataLoader.isActive()) return;
		ImageLoader.getInstance().load(url,url,(byte)3,this,null);
	}
	
	/**
	 * Sets the text to draw in this symbol.
	 * @param text the text to display
	 */
	public void setText(String text) {
		this.text=text;
	}
	
	@Override
	public void onLoaded(Object t,final Object r,final Object u,Object v) {
		// Other event types are ignored; only image events set the icon.
		if (t!=DataLoader.imageEvent) return;
		this.icon=(ImageBuffer)v;
		// The icon may arrive after the first draw, so a repaint is requested.
		LayerRefresher.refreshLayers();
	}
	
	@Override
	public void onFailed(Object t,final Object r,final Object u,String v) {}
}
