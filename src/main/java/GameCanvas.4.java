import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable{
	
	static Random random=new Random();
	static Font font=Font.getFont(0,1,8);
	static Graphics frontGraphics,backGraphics;
	static Image[] images=new Image[3];
	static String[] texts;
	static String[] labels;
	static Sprite levelLayer,menuScreen,currentScreen;
	static int scrollX;
	static int scrollY;
	static int phase;
	static int counter;
	
	static boolean blinking;
	
	static int frameVariant;
	
	static Sprite bossLayer;
	static Sprite activeState;
	static Sprite brickSprite;
	static Sprite enemyLayer;
	static Sprite screenH;
	static Sprite cursorSprite;
	
	static int hitCount;
	
	static int[] values;
	
	static boolean active=true;
	
	static boolean secondary;
	static boolean done;
	
	static long elapsedTime;
	static long elapsed;
	
	static Sprite extraSprite;
	
	static boolean[] cleared;
	
	static Image titleImage;
	
	static int cameraY;
	
	static int currentLevel;
	static Player2 player;
	static Player2 bonusField;
	
	static int bestScore;
	static boolean bonusMode;
	
	static int bestScore2;
	static int frameCounter;
	
	static Dialog animator;
	static int mapX;
	static int mapY;
	
	static Image digitImage;
	static Image multiplierImage;
	static Image logoImage2;
	
	static int bricksDestroyed;
	
	static long credits;
	
	static int lastScreen;
	
	static String[] dialogLines=new String[3];
	
	static int dialogStep;
	
	static Image portrait;
	
	static long lastMultiplier;
	static int lastTime;
	static int lastCounter;
	static int lastLives;
	
	static boolean needRepaint;
	
	static int[][] shadeColors={{0x3090F0,0xD0F0,0xF0F0F0,0xD0F0,0x3090F0},
			{0xF070,0xB0F030,0xF0F0D0,0xB0F030,0xF070},{0xC0F000,0xF0F020,0xF0F0D0,
			0xF0F020,0xC0F000},{0xF070,0xB0F030,0xF0F0D0,0xB0F030,0xF070}};
	
	static StringBuffer[] lines=new StringBuffer[7];
	
	static int lineOffset;
	
	static int keyPressed;
	static int dirty;
	
	static int state=10;
	
	static int menuTarget;
	static int menuMode;
	
	static int animFrame2;
	static Image hatImage;
	
	static int[] labelOffsets={-3,22,42,59,10};
	
	static long frameCounter2;
	
	static int animStage=-1;
	
	static int[] gradientColors={
			0x333300,0x663300,0xCC6600,0xFF6633,0xFFFFFF,0xFFFFFF,0xFFFFFF,0xFFFFFF};
	
	static int[] starPositions=new int[320];
	
	static int starCount;
	
	static String resourcePath;
	
	static int entryCount;
	
	static int[] dataOffsets;
	
	static int baseOffset;
	
	static int[] entryLengths;

static void paintScreen(int all)
{
	Graphics g = backGraphics;
	switch (bestScore)
	{
		case 0:
			if (all != 0) return;
			if (animator != null)
			{
				animator.setOrigin(mapX + 768, mapY + 768 + 512);
				animator.paint(g, 0, 0, 0, state == 5, false);
			}
			return;
		case 1:
			if (levelLayer == null) return;
			if (all == 0)
			{
				if (phase == 2) return;
				levelLayer.setFrame(frameVariant);
				g.drawImage(levelLayer.getFrame(0), scrollX >> 8, scrollY >> 8, 3);
				if (phase == 1)
				{
					if (counter > 10) return;
				}
				return;
			}
			else if (all == 1)
			{
				g.setClip(3, 3, 66, 77);
				final int LW = 200;
				if (counter >= 2 && counter < 15)
				{
					g.setColor((counter - 0) * 16, 255, (counter - 0) * 16);
				}
				else if (counter >= 15 && counter < 30)
				{
					if (blinking) frameVariant = 3;
					g.setColor((counter - 15) * 16, 255, (counter - 15) * 16);
				}
				else if (counter >= 30 && counter < 45)
				{
					g.setColor((counter % 2 == 0) ? 0xFFFFFF : 0xFF0000);
				}
				if (counter >= 2 && counter < 45)
				{
					// a bar below the sprite and two diagonal beams to its sides
					g.fillRect((scrollX >> 8) + 0 - 2,
							   (scrollY >> 8) + 11, 4, 8 * LW / 10);
					for (int k = 0; k < 5; k++)
					{
						g.drawLine((scrollX >> 8) + 9 - 18 + k / 2 - 1,
								   (scrollY >> 8) + 8 + (k + 1) / 2 - 1,
								   (scrollX >> 8) + 9 - 18 - LW + k / 2 - 1,
								   (scrollY >> 8) + 8 + LW + (k + 1) / 2 - 1);
						g.drawLine((scrollX >> 8) + 9 + k / 2 - 1,
								   (scrollY >> 8) + 8 - (k + 1) / 2 - 1,
								   (scrollX >> 8) + 9 + LW + k / 2 - 1,
								   (scrollY >> 8) + 8 + LW - (k + 1) / 2 - 1);
					}
				}
				return;
			}
			return;
		case 3:
			if (all != 0) return;
			if (phase == 3) return;
			bossLayer.setFrame(frameVariant);
			g.drawImage(bossLayer.getFrame(0), (scrollX >> 8), (scrollY >> 8), 3);
			int swap = (hitCount >> 1);
			if (swap > 2) swap = 2;
			g.drawImage(enemyLayer.getFrame(swap), (scrollX >> 8) + 9, (scrollY >> 8) - 3, 3);
			return;
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
			if (all != 0) return;
			if (bonusField == null) return;
			bonusField.paint(g, true);
			return;
	}
}

static void enterMenu(int target)
{
	dirty = 1;
	cameraY = 0;
	elapsed = 0;
	player.flags &= ~0x02;
	player.flags &= ~0x08;
	player.prevFlags &= ~0x02;
	player.prevFlags &= ~0x08;
	player.setState(0x2000);
	state = 49;
	menuTarget = target;
}

static void releaseScreen()
{
	if (bestScore == 0)
	{
		animator=null;
		spawnExplosion(0,mapX+768,mapY+768);
	}
	else if (bestScore==4)
	{
		if (bonusField!=null)
		{
			spawnExplosion(0,bonusField.x>>8,bonusField.y>>8);
		}
		bonusField=null;
	}
	else if (bestScore==3)
	{
		spawnExplosion(0,scrollX>>8,scrollY>>8);
		bossLayer=null;
		activeState=null;
		brickSprite=null;
		enemyLayer=null;
		screenH=null;
		cursorSprite=null;
	}
	
	else if (bestScore==1)
	{
		spawnExplosion(0,scrollX>>8,scrollY>>8);
		levelLayer=null;
		menuScreen=null;
		currentScreen=null;
	}
	System.gc();
}

static void drawGroundLines(Graphics g)
{
	int ani = (animFrame2>>1)&3;
	g.setColor(shadeColors[ani][1]);
	g.drawLine(3,65+12,68,65+12);
	g.setColor(shadeColors[ani][2]);
	g.drawLine(3,65+13,68,65+13);
	g.setColor(shadeColors[ani][3]);
	g.drawLine(3,65+14,68,65+14);
}

static boolean handleSelection(int count)
{
	if ((keyPressed & 0xa05)!=0) // previous entry
	{
		dirty=1;
		playSong(7,1);
		cameraY--;
	}
	if ((keyPressed & 0xa00a)!=0) // next entry
	{
		dirty=1;
		playSong(7,1);
		cameraY++;
	}
	if (cameraY<0)
	{
		cameraY=count-1;
	}
	if (cameraY==count)
	{
		cameraY=0;
	}
	boolean select=(keyPressed&0x201010)!=0;
	secondary=false;
	if ((keyPressed & 0x420000)!=0)
	{
		select=true;
		secondary=true;
	}
	if (select&&menuMode!=5)
	{
		playSong(8,1);
	}
	return select;
}

static void drawProgressBar(Graphics g,int progress,int y)
{
	int width=40;
	g.setColor(-65536);
	g.drawRect((101-width)/2,y-1,width+1,3);
	g.fillRect((101-width)/2,y,progress*width/100,2);
	setColor(-1);
	drawText("lädt",50,y-2,32|1);
}

static int drawFrame(int x, int y, int w, int h) {
    // center if coords are -1,-1
    if (x == -1 && y == -1) {
        x = (101 - w) / 2;
        y = (80 - h) / 2;
    }
    // outer border
    backGraphics.setColor(-65314);
    backGraphics.drawRect(x - 2, y - 2, w + 4, h + 4);
    // white border
    backGraphics.setColor(-1);
    backGraphics.drawRect(x - 1, y - 1, w + 2, h + 2);
    // inner border
    backGraphics.setColor(-39425);
    backGraphics.drawRect(x, y, w, h);
	return y;
}

static int drawPanel(int top, int left, int contentW, int contentH) {
    top += (101 - contentW) / 2;
    left += (80 - contentH) / 2;
    int w = contentW;
    int h = contentH;
    // fill
    backGraphics.setColor(-12320678);
    backGraphics.fillRect(top, left, w, h);
    // outer border
    backGraphics.setColor(-8781588);
    backGraphics.drawRect(top - 2, left - 2, w + 4, h + 4);
    // middle border
    backGraphics.setColor(-13053185);
    backGraphics.drawRect(top - 1, left - 1, w + 2, h + 2);
    // inner border
    backGraphics.setColor(-14011396);
    backGraphics.drawRect(top, left, w, h);
	return left;
}

static void drawDialog()
{
	if (dirty>0)
	{
		dirty=0;
		backGraphics.setColor(-8050563);
		backGraphics.fillRect(0,0,101,80);
		int top=drawFrame(3,5,94,64);
		int idx17=labels[134].indexOf("*");
		drawText(labels[134].substring(0,idx17),77-25,top+2,1);
		drawText(labels[134].substring(idx17+1,labels[134].length()-1),77-25,top+2+8,1);
		drawText(labels[135],77-27,top+3+2*8,1);
		drawText("........... .......  ....... ....",34-17,top+12+3*8,32);
		drawText(".....................",45-15,top+13+4*8,32);
		int num=5;
		for (int i=0; i<5; i++)
		{
			if (cleared[i])
			{
				drawText(labels[79+i],20+labelOffsets[i],top+10+3*8+
						((i>=4)?9:0),32);
				num--;
			}
		}
		if (num!=0)
		{
			drawText(labels[136],77-25,top+16+4*8,1);
			drawText(String.valueOf(String.valueOf((new StringBuffer(String.valueOf(
					String.valueOf(num)))).append(" ").append(labels[137])))
					,77-25,top+24+4*8,1);
		}
		else
		{
			drawText(labels[138],77-25,top+24+4*8,1);
			done=true;
		}
	}
}

static void drawHud()
{
	setFontColor(-1);
	
	if (needRepaint)
	{
		backGraphics.setColor(-65314);
		backGraphics.fillRect(72,0,29,80);
	}
	
	if (!bonusMode)
	{
		int seconds=(int)elapsedTime/1000;
		if (bricksDestroyed!=lastCounter||needRepaint)
		{
			backGraphics.setColor(-65314);
			backGraphics.fillRect(72,5,29,20);
			backGraphics.setColor(-1);
			backGraphics.drawRoundRect(75,10,23,10,3,3);
			drawText("".concat(String.valueOf(String.valueOf(bricksDestroyed))),96,12,20|4);
			if (digitImage==null) digitImage=loadImage(15);
			backGraphics.drawImage(digitImage,76,7,0);
			lastCounter=bricksDestroyed;
		}
		if (credits!=lastMultiplier||needRepaint)
		{
			backGraphics.setColor(-65314);
			backGraphics.fillRect(72,25,29,20);
			backGraphics.setColor(-1);
			backGraphics.drawRoundRect(75,30,23,10,3,3);
			drawText("".concat(String.valueOf(String.valueOf(credits/1000))),96,32,20|4);
			drawText("x1000",98,32+8,20|4);
			if (multiplierImage==null) multiplierImage=loadImage(29);
			backGraphics.drawImage(multiplierImage,76,25,0);
			lastMultiplier=credits;
		}
		if (seconds!=lastTime||needRepaint)
		{
			backGraphics.setColor(-65314);
			backGraphics.fillRect(72,50,29,20);
			backGraphics.setColor(-1);
			backGraphics.drawRoundRect(75,55,23,10,3,3);
			drawText(String.valueOf(String.valueOf((new StringBuffer("")).append(seconds/60).append((seconds%60>=10)?":":":0").append(seconds%60))),96,57,20|4);
			if (logoImage2==null) logoImage2=loadImage(30);
			backGraphics.drawImage(logoImage2,76,51,0);
			lastTime=seconds;
		}
	}
	else if (bestScore!=2)
	{
		if (bestScore>=4)
		{
			if (frameCounter!=lastLives||lastMultiplier!=bestScore2||needRepaint)
			{
				backGraphics.setColor(-65314);
				backGraphics.fillRect(72,25,29,20);
				drawText(String.valueOf(String.valueOf((new StringBuffer("")).append(frameCounter).append(" - ").append(bestScore2))),96,32,20|4);
				lastLives=frameCounter;
				lastMultiplier=bestScore2;
			}
		}
		else
		{
			if (frameCounter!=lastLives||needRepaint)
			{
				backGraphics.setColor(-65314);
				backGraphics.fillRect(72,0,29,80);
				if (digitImage==null)
					digitImage=loadImage(15);
				for (int i=0; i<10-frameCounter; i++)
				{
					backGraphics.drawImage(digitImage,77+1+i%2*(digitImage.getHeight()+1),13+i/2*(digitImage.getHeight()+1),0);
				}
				lastLives=frameCounter;
			}
		}
	}
	
	needRepaint=false;
}

static int wrapText(String text,int start,int maxWidth,int maxHeight,int slot)
{
	boolean spaceFound=false;
	try
	{
		for (int i=start; i<text.length()&&text.charAt(i)==' '; i++)
		{
			start++;
			spaceFound=true;
		}
	}
	catch (Exception ex) {}
	int len=text.length()-start;
	if (len<=1)
	{
		return -1;
	}
	lines[slot]=new StringBuffer(text.substring(start));
	lineOffset=0;
	int i2;
	int lineWidth=0,lastSpace=0;
	for (i2=0; i2<len; i2++)
	{
		char ch=(char)lines[slot].charAt(i2);
		if (ch==' ')
		{
			spaceFound=true;
			lastSpace=i2;
		}
		if (lineOffset+7>maxHeight)
		{
			lines[slot].setLength(lastSpace);
			break;
		}
		if (ch=='\\' /*newline*/)
		{
			lastSpace=i2+1;
			lineWidth=0;
			lineOffset+=8;
		}
		else
		{
			if (ch>' '&&ch<='z')
			{
				lineWidth+=1+frameCodes[(int)(ch-33)];
			}
			else if (ch==' ')
			{
				lineWidth+=3;
			}
			if (lineWidth>maxWidth&&ch!=' ')
			{
				if (spaceFound)
				{
					lines[slot].setCharAt(lastSpace,'\\' /*newline*/);
				}
				lineWidth=0;
				i2=lastSpace+1;
				lineOffset+=8;
			}
		}
	}
	lineOffset+=8;
	if (i2>=len)
	{
		return start+len;
	}
	else
	{
		return start+lastSpace;
	}
}

static void drawWrappedText(String text,int top, int left,int dir)
{
	int offset=0,line=0;
	backGraphics.setFont(font);
	for (int i=0; i<text.length(); i++)
	{
		if (text.charAt(i)=='\\' /*newline*/)
		{
			drawText(text.substring(offset,i),top,left+line*8,
					dir);
			offset=i+1;
			line++;
		}
	}
	drawText(text.substring(offset),top,left+line*8,dir);
}

static void drawBox(String text)
{
	frameCounter2++;
	if (frameCounter2%5==0)
	{
		dirty=1;
	}
	if (dirty>0)
	{
		dirty=0;
		int w=0,h=0,j;
		int lines=0,pos=0;
		while (pos<=text.length())
		{
			int newPos=text.indexOf('*',pos);
			if (newPos<0)
			{
				newPos=text.length();
			}
			if (w<(j=textWidth(text.substring(pos,newPos))))
			{
				w=j;
			}
			pos=newPos+1;
			h+=8;
		}
		w+=8+2;
		h+=6;
		int height=(80-h)/2;
		backGraphics.setColor(0x85287D);
		backGraphics.fillRect((101-w)/2,height,w+1,h);
		backGraphics.setColor(0xFFFF00);
		backGraphics.drawRect((101-w)/2,height,w+1,h);
		if (frameCounter2%10>=5)
		{
			setFontColor(-256);
		}
		else
		{
			setFontColor(0x000000);
		}
		int offset=3;
		lines=0;pos=0;
		while (pos<=text.length())
		{
			int newPos=text.indexOf('*',pos);
			if (newPos<0)
			{
				newPos=text.length();
			}
			drawText(text.substring(pos,newPos),51,height+offset,1);
			pos=newPos+1;
			offset+=8;
		}
	}
}

static void drawBackground()
{
	backGraphics.setClip(0,0,101,80);
	backGraphics.setColor(-2040398);
	backGraphics.fillRect(0,0,101,80);
	backGraphics.setColor(0x000000);
	backGraphics.drawRect(0,0,101-1,80-1);
	if (titleImage==null)
		titleImage=loadImage(11);
	backGraphics.drawImage(titleImage,0,0,0);
}

static void drawSidePanel()
{
	if (lastScreen!=bestScore&&portrait!=null)
	{
		portrait=null;
	}
	int screen=bestScore;
	if (portrait==null)
	{
		int index=bestScore;
		if (index>5) index=5;
		portrait=loadImage(0+index); // index of face
		lastScreen=bestScore;
	}
	int width=portrait.getWidth()+2;
	int top=101-width+4;
	int imgTop=101-width;
	int maxWidth=top-12-2;
	if (currentLevel==36) maxWidth+=4;
	wrapText(dialogLines[dialogStep],0,maxWidth+5,77,4);
	lineOffset+=4;
	backGraphics.setColor(-11388755);
	backGraphics.fillRect(1,1,top,77);
	backGraphics.setColor(-256);
	backGraphics.drawRect(1,1,top,77);
	setColor(-16777216);
	String dlgText=new String(lines[4]);
	int startX=5;
	if (lineOffset>=48)
		drawWrappedText(dlgText,startX,4,4);
	else
		drawWrappedText(dlgText,startX,(80-portrait.getHeight())/2,4);
	backGraphics.drawImage(portrait,imgTop,40,6);
		// face image
	backGraphics.setColor(-9400071);
	backGraphics.drawRect(imgTop,(80-portrait.getHeight())/2,
			portrait.getWidth(), portrait.getHeight());
}

static void initStars()
{
	int pos=0;
	starCount=0;
	for (int i=0; i<8; i++)
	{
		for (int j=0; j<20; j++)
		{
			int val=j-10;
			if (val<0) val=-val;
			val*=val;
			starPositions[pos++]=Math.abs(random.nextInt()%(101/2))+i*(101/5)+val;
			starPositions[pos++]=Math.abs(random.nextInt()%(101/2))+i*(101/5)+val;
		}
	}
}

static void drawStars(int count,int amount)
{
	int index=0;
	for (int i=0; i<count; i++)
	{
		backGraphics.setColor(gradientColors[i]);
		for (int line=0; line<20; line++)
		{
			int x1=starPositions[index++]-amount*(101/10);
			int x2=101-starPositions[index++]+amount*(101/10);
			if (x1<x2)
				backGraphics.drawLine(x1,25+5+line,x2,25+5+line);
		}
	}
}

static void drawAnim()
{
	if (animStage==10) // reset
	{
		backGraphics.setColor(0x000000);
		backGraphics.fillRect(0,0,101,80);
	}
	if (animStage==10) // initialize stars
	{
		initStars();
	}
	if (animStage>=11&&animStage<=19) // black band
	{
		backGraphics.setColor(0x000000);
		backGraphics.fillRect(0,80/4,101,80/2);
	}
	if (animStage>=11&&animStage<=14)
	{
		int amount=(animStage-10)*2;
		drawStars(amount,9-amount);
	}
	if (animStage>=15&&animStage<=18)
	{
		int amount=(animStage-14)*2;
		drawStars(amount,amount);
	}
	if (animStage==19) // upper half of the image
	{
		backGraphics.setClip((101-hatImage.getWidth())/2,25+5,
				hatImage.getWidth(),hatImage.getHeight()/2);
		backGraphics.drawImage(hatImage,(101-hatImage.getWidth())/2,25+5,0);
	}
}

static boolean loadResource(String path)
{
	resourcePath=path;
	try
	{
		InputStream stream=random.getClass().getResourceAsStream(path);
		System.gc();
		entryCount=(stream.read()&0xFF);
		entryCount+=((stream.read()&0xFF)<<8);
		baseOffset = 2 + 4 * entryCount;
		dataOffsets = new int[entryCount];
		entryLengths = new int[entryCount];
		// little-endian offset table; each entry's length is the gap to the next offset
		for(int i=0;i<entryCount;i++)
		{
			   dataOffsets[i] =  (stream.read() & 0xFF);
			   dataOffsets[i] += ((stream.read() & 0xFF)<<8);
			   dataOffsets[i] += ((stream.read() & 0xFF)<<16);
			   dataOffsets[i] += ((stream.read() & 0xFF)<<24);
			if (i != 0) entryLengths[i-1] =
				dataOffsets[i] - dataOffsets[i-1];
		}
		stream.close();
		Object released=null;
		System.gc();
		return true;
	}
	catch (Exception ex)
	{
		return false;
	}
}

}
