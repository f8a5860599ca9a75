/*
 * Runs a snowboarding game on one full-screen canvas: a splash sequence, a menu, a scrolling rules
 * page, character selection, a countdown, scrolling course play, and win and lose screens. The
 * field screenType holds the current screen. keyPressed changes it on input, paint draws whatever
 * it selects, and one shared java.util.Timer calls back into SimpleTimerEndEvent, which advances
 * splash and countdown frames, steps play through updateCourse and counts up the win bonus. A
 * course is a packed int map of 4-bit cells, six per row, read through GetMapItem. Two row
 * buffers, A and B, track the objects level with the player for collision, while an off-screen
 * image wraps vertically as the course scrolls. The high score is kept as four bytes in record
 * store "sp", and startCourse must run before any play tick because it sets the map, the row
 * buffers and the buffer contents.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Soft keys are not mapped to game actions here; keyPressed compares them as the raw key codes
 * LEFT_SOFTKEY and RIGHT_SOFTKEY.
 */
class mainCanvas extends FullCanvas {
    
    // GAME PLAY CONSTANTS
    private final static short cellSize     = 20;
    /**
     * The playfield is 120 px wide, six cells of 20 px, and bufferX centres it horizontally on the
     * display.
     */
    private final static short gameWidth    = 6*cellSize;
    private final static short pagemargin   = 2;
    /**
     * Upper clamp on MoveSpeed, in pixels scrolled per play tick.
     */
    private final static short maxSpeed     = 5;

    // SCREEN CONSTANTS
    private final static short screen_menu              = 1;
    /**
     * Values stored in screenType and dispatched on by paint and keyPressed; they only need to be
     * distinct from one another.
     */
    private final static short screen_score             = 3;
    private final static short screen_credits           = 4;
    private final static short screen_splash            = 5;
    private final static short screen_rules             = 8;
    private final static short screen_ingameoption      = 9;
    private final static short screen_win               = 10;
    private final static short screen_lose              = 11;
    private final static short screen_play              = 12;
    private final static short screen_select            = 13;
    private final static short screen_win_face          = 14;
    private final static short screen_lose_face         = 15;
    private final static short screen_countdown         = 19;
    
    /**
     * Ids passed to SimpleTimerTask and handed back to SimpleTimerEndEvent, which branches on
     * them.
     */
    private final static short timer_splash             = 101;
    private final static short timer_countdown          = 103;
    private final static short timer_play               = 104;
    private final static short timer_score              = 105;



    // MAP CONSTANTS
    private final static short side_left     = 0;
    private final static short side_top      = 1;
    private final static short side_right    = 2;
    private final static short side_bottom   = 3;
    /**
     * Chosen on the select screen and used only by EndGame to pick the boy or girl result image.
     */
    private final static short sex_male      = 1;
    private final static short sex_female    = 2;

    /**
     * After a win on this course the game returns to the menu, unless Score is at least 50000, in
     * which case the countdown leads into course 4.
     */
    private final static short LAST_MAP      = 3;

    /**
     * Raw key codes of the left and right soft keys, compared directly against keyCode.
     */
    private final static short LEFT_SOFTKEY  = -6;
    private final static short RIGHT_SOFTKEY = -7;
    

    
    // PRIMARY TIMER VALS
    private final static short[] splashPause =          { 2000, 200, 200, 200, 200, 200, 200, 3000 };
    /**
     * Shared frame counter for both the splash and the countdown sequences; StartCountdown resets
     * it to 1.
     */
    private               short  screenCounter          = 0;
    /**
     * Splash frames 1 to 7 load as "/1.png" to "/7.png"; once the counter passes 7 the menu is
     * shown.
     */
    private final static short    splashMAX             = 7;
    /**
     * Countdown frames 1 to 4 are shown 800 ms apart, and the course starts when the counter
     * reaches 5.
     */
    private final static short    countdownMAX          = 4;

    // SCREEN VALS
    private Font   font;
    private final static int numRows = 4;

    private String[]  menuStringArray;
    /**
     * One-based highlighted row in the menus; on the rules screen it is the index of the first
     * visible wrapped line.
     */
    private int       menuItem;
    /**
     * menuLines is the number of rows visible at once and menuLength the total row count; the
     * rules pager scrolls while menuItem+menuLines <= menuLength.
     */
    private int       menuLines;
    private int       menuGraphicHeight;
    private int       menuLength;

    // GAMEPLAY VALUES
    private short   Moved;
    /**
     * Pixels the course scrolls per play tick, kept between 0 and maxSpeed by updateCourse.
     */
    private short   MoveSpeed;
    /**
     * Set to -1, 0 or 1 by the up and down keys and added to MoveSpeed on every tick until
     * released or until a speed bound is hit.
     */
    private short   Acceleration;
    /**
     * Horizontal offset of the player inside the playfield, clamped to 0..gameWidth-cellSize
     * (0..100).
     */
    private int     playerX;
    /**
     * The player never moves vertically on screen; the course image scrolls beneath this fixed
     * offset below the logo.
     */
    private final static short     playerY = 2;
    private int     Score;
    /**
     * Pre-bonus score shown on the win screen, raised by 100 per score-timer tick while the time
     * bonus is counted down.
     */
    private int     displayScore;
    /**
     * Seconds left. It starts at 99 and drops by one every 10 play ticks, clocks add 3 (capped at
     * 99), and a missed checkpoint takes 3.
     */
    private short   Time;
    /**
     * Indexes playerImage and playerSize: 0 left, 1 straight, 2 right.
     */
    private short   CurrentDirection;
    private short   GateMultiplier;   // Number of consecutive gates passed, multiplies the gate score
    /**
     * Zero on the menu, incremented just before each startCourse, so the first course played is 1.
     */
    private short   CurrentCourse = 0;
    /**
     * While true, play ticks skip all game updates but still repaint.
     */
    public  boolean pause_game = false;
    private int coursetime;     // Used to work out when to reduce time left
    
    private Image   intro_image;
    private Image   logo_image;
    private Image[] playerImage = new Image[4];         // 0. Left  1. Straight  2. Right  3. Injured
    private Image[] objectImage = new Image[10];        // 0. Tree  2. Flag  3. Start  4. Clock  5. Log  6. Chalet  7. Crowd Left  8. Crowd Right  9. Finish
    private Image   arrowImageUpBlack;
    private Image   arrowImageUpGrey;
    private Image   arrowImageDownBlack;
    private Image   arrowImageDownGrey;
    

    
    /**
     * Display size, text row height and the height of the logo band across the top of every
     * screen.
     */
    private int   width,  height, fontheight, logo_height;    
    private Snowboarder snowboarder;

    private int screenType;    
    /**
     * The most recently scheduled task; every cancel() acts on this reference, so scheduling a new
     * task replaces what a later cancel will stop.
     */
    private SimpleTimerTask simpletimertask;
    /**
     * Seconds of remaining time still to be converted into displayScore on the win screen, at 100
     * points each.
     */
    private int time_bonus;
    private short player_sex = sex_male;

    // SCORE VALUES
    private int hiscore;

    // TIMER VALUES 
    private Timer timer;
    /**
     * Ticks left in the post-crash freeze; it is set to 20 on a crash.
     */
    private short hold_count;
    /**
     * Ticks during which obstacles are ignored and the player sprite blinks, drawn only when this
     * value is even.
     */
    private short invulnerable_count;

    // RULES INFO
    private boolean hold_game;  
    /**
     * '~' marks a forced line break; the text is wrapped into ruleBreaks the first time the help
     * screen opens.
     */
    private String ruleString = "Snowboard to the bottom of the course within the qualifying time to progress onto the next course. There are three courses in total.~Watch out for trees, logs, chalets and the crowd. If you hit them you will crash and lose precious time.~Pass through the checkpoints - 3 seconds is taken off your time if you miss one. You can make up time by picking up clocks scattered along the course.~You score 100 points for riding through a checkpoint. The score will be multiplied for every consecutive checkpoint you pass through.~If you miss a checkpoint the multiplier will end. At the end of the race a bonus of 100 points is awarded for every second remaining on the clock.~To speed up press [DOWN], and to slow down again press [UP]. To steer, use [LEFT] and [RIGHT].~After crashing, whilst your character is flashing, you will be invulnerable to collisions for 2 seconds.";
    /**
     * Start offset of each wrapped rules line, plus one final end offset, so the array has one
     * more entry than there are lines.
     */
    private int[]   ruleBreaks;

    // BUFFER VALS
    private Image bufferimage;
    private short bufferheight;
    /**
     * Vertical offset of the first buffer copy relative to the play area, running from 0 down
     * toward -bufferheight before it wraps.
     */
    private int bufferY;
    private int bufferX;
   
    // MAP VALS

    private int [] map;
    
    /**
     * Per direction, the player hit box {left, top, right, bottom} relative to the sprite origin.
     */
    private static final short[][] playerSize =  { {2,12,10,18}, {7,12,15,18}, {10,12,18,18}, };
    /**
     * Per object type, the hit box {left, top, right, bottom} relative to the object's cell
     * origin; type 3 has an empty box.
     */
    private static final short[][] objectSize = { {4,10,16,20}, {14,10,26,20}, {2,6,38,8}, {0,0,0,0}, {2,2,18,18}, {0,8,40,14}, {0,4,40,16}, {0,6,36,38}, {4,6,40,38}, {0,30,20,50}, };    
// Could be convered into signed byte array here
    private static final short[] objectLife = { 1, 1, 1, 1, 1, 1, 2, 3, 3, 1 };
    /**
     * Map cell index of the next row to draw into the buffer; bottomY is the buffer y where that
     * row goes.
     */
    private short bottomByteCount;
    private short bottomY;
    /**
     * Map cell index of the first cell in row B; it starts at 6 and advances by 6 each time a full
     * row scrolls past.
     */
    private short topByteCount;
    /**
     * Pixel offset of the player within the current row; when it reaches cellSize, row B moves
     * into row A.
     */
    private short topDelta;
    private short[] objectStatusA = new short[6];       // 0 = Empty, 1 = Present, >1 is the row within a multi-row object
    private short[] objectStatusB = new short[6];
    private byte[]  objectTypeA = new byte[6];  // These are negative as -1 is nothing
    private byte[]  objectTypeB = new byte[6];
    /**
     * True while the row holds a checkpoint that has not been passed; the penalty is applied when
     * that row leaves A.
     */
    private boolean  gateMissedA;
    private boolean  gateMissedB;   

    // VISUAL VALS
    private final static int colour_background   = 0x0000528C;
    private final static int colour_foreground   = 0x00FFFFFF;
    private final static int colour_snow         = 0x00E7FFFF;


    
    // ----------------------------------------
    // Constructor
    
    public mainCanvas(Snowboarder boarder) {
        
        // Set official width and height of display.
        width  = getWidth();
        height = getHeight();
        // Left margin that centres the playfield, e.g. a 128 px wide display gives (128-120)>>1 =
        // 4.
        bufferX = (width-gameWidth)>>1;

        snowboarder = boarder;

        font       = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,  Font.SIZE_SMALL);
        
        // One extra pixel of spacing between text rows.
        fontheight = font.getHeight() + 1;

        hiscore = 0;
        try {
            // When this MIDlet has no record stores, a zero high score is written to create "sp";
            // otherwise the stored value is read.
            if ( RecordStore.listRecordStores() ==   null ) {
                writeRecords();
            }		
            else {
                readRecords();
            }
        }
        catch( Exception e ) {
            System.out.println("Record Store not found");
        }

         // Initialise buffer image

         try {
             // The loads share one try block, so a failing load skips every load after it in the
             // block, including the buffer and the arrows.
             playerImage[0] = Image.createImage("/snow_l.png");
             playerImage[1] = Image.createImage("/snow_m.png");
             playerImage[2] = Image.createImage("/snow_r.png");
             playerImage[3] = Image.createImage("/snow_hit.png");
             objectImage[0] = Image.createImage("/snow_tree.png");
             // Slot 1 is never loaded; map value 2 draws the tree image shifted right by half a
             // cell instead.
             objectImage[2] = Image.createImage("/snow_flag.png");
             objectImage[3] = Image.createImage("/start.png");
             objectImage[4] = Image.createImage("/snow_clock.png");
             objectImage[5] = Image.createImage("/snow_log.png");
             objectImage[6] = Image.createImage("/chalet.png");
             objectImage[7] = Image.createImage("/crowd1_left.png");
             objectImage[8] = Image.createImage("/crowd1_right.png");
             objectImage[9] = Image.createImage("/finish.png");

             intro_image = Image.createImage("/ngame.png");
             logo_image = Image.createImage("/snopro.png");
             // The logo band height offsets every play-area and menu coordinate.
             logo_height = logo_image.getHeight();
         
             // Visible play height minus the HUD row plus four spare cells, so rows can be drawn
             // before they scroll into view; e.g. height 128, logo 20 and fontheight 12 give
             // 128-20-12+80 = 176.
             bufferheight = (short)(height-logo_height-fontheight+cellSize*3 + cellSize);
             // The buffer is exactly playfield wide, so its x coordinates match playerX and the
             // column offsets.
             bufferimage = Image.createImage(gameWidth,bufferheight);
             
            // Create image for up and down arrow
             arrowImageUpBlack = Image.createImage(7,4);
             // Drawn once into small images so paint only blits them.
             Graphics arrowGraphics = arrowImageUpBlack.getGraphics();
             arrowGraphics.setColor(colour_background);
             arrowGraphics.fillRect(0,0,7,4);
             arrowGraphics.setColor(colour_foreground);
             for (int i = 0; i < 4; i++) {
                 // Row i spans 3-i to 3+i, giving widths 1, 3, 5 and 7: an upward triangle.
                 arrowGraphics.drawLine(3-i,i,3+i,i);
             }
             
             arrowImageDownBlack = Image.createImage(7,4);
             arrowGraphics = arrowImageDownBlack.getGraphics();
             arrowGraphics.setColor(colour_background);
             arrowGraphics.fillRect(0,0,7,4);
             arrowGraphics.setColor(colour_foreground);
             for (int i = 0; i < 4; i++) {
                 // Row i spans i to 6-i, giving widths 7, 5, 3 and 1: a downward triangle.
                 arrowGraphics.drawLine(i,i,6-i,i);
             }

             arrowImageUpGrey = Image.createImage(7,4);
             arrowGraphics = arrowImageUpGrey.getGraphics();
             // The grey version copies the black arrow and then strikes three background-coloured
             // diagonals through it, dimming it for when scrolling that way is not possible.
             arrowGraphics.drawImage(arrowImageUpBlack, 0, 0, Graphics.LEFT | Graphics.TOP);
             arrowGraphics.setColor(colour_background);
             for (int i = 0; i < 3; i++) {
                 arrowGraphics.drawLine((i*2)+1, 3, 4 + i, i);
             }
             arrowImageDownGrey = Image.createImage(7,4);
             arrowGraphics = arrowImageDownGrey.getGraphics();
             arrowGraphics.drawImage(arrowImageDownBlack, 0, 0, Graphics.LEFT | Graphics.TOP);
             arrowGraphics.setColor(colour_background);
             for (int i = 0; i < 3; i++) {
                 arrowGraphics.drawLine((i*2)+1, 0, 4 + i, 3 - i);
             }

        } catch (Exception e) {

        }

        // Initialise timer        

        screenType = screen_splash;
        
        // One timer runs every scheduled task, so splash, countdown, play and score callbacks all
        // arrive through SimpleTimerEndEvent.
        timer = new Timer();

        // Set the first timer here

        StartSimpleTimer(timer_splash, splashPause[screenCounter]);

    } 

    // ----------------------------------------------------    
    // Score reading and writing routines

    private void readRecords() {

        try {
            // Opening with false does not create the store; a missing store lands in the catch,
            // leaving hiscore at its current value.
            RecordStore rs     = RecordStore.openRecordStore( "sp",false );
            byte[]      buffer = rs.getRecord(1);                                          
            rs.closeRecordStore();
            // Cleared first because the loop ORs the bytes in.
            hiscore = 0;
            // Bytes are little-endian: buffer {0x10,0x27,0,0} gives 0x10 | 0x27<<8 = 10000.
            for ( int i = 0; i < 4; i++)
                hiscore |= (0xff&buffer[i])<<(8*i);
        }
        catch ( Exception e ) {
            System.out.println( "read: " + e.toString() );
        }
    }
    
    /**
     * Keeps a single record holding hiscore.
     */
    private void writeRecords() {
        try {
            byte[]      buffer = new byte [4];          
            for ( int i = 0; i < 4; i++)
                buffer[i] = (byte)(hiscore >>> (8*i) & 0xFF);
            RecordStore rs = RecordStore.openRecordStore( "sp",true );
            // A new store has no records, so the first write adds what becomes record 1 and later
            // writes overwrite it.
            if ( rs.getNumRecords() == 0 )
                rs.addRecord( buffer, 0, buffer.length );
            else
                rs.setRecord( 1, buffer, 0, buffer.length );
            rs.closeRecordStore();
        }
        catch( Exception e ) {
            System.out.println( "write: " + e.toString() );
        }
    }

    // ------------------------------------------------

    private void clearScreen( Graphics g ) {
        
        // Leaves the foreground colour and font set, so callers can draw text straight after.
        g.setColor( colour_background );
        g.fillRect(0,0,width,height);
        
        g.setColor( colour_foreground);
        g.setFont(font);
        g.drawImage(logo_image, width/2, 0, Graphics.TOP | Graphics.HCENTER );
    }
    
    // ----------------------------------------------------    
    
    public void paint(Graphics g) {

        // Draws only what screenType selects; the play screen is redrawn by the play timer's
        // repaint rather than by key presses.
        switch ( screenType ) {
        case screen_splash:
            // Frame 0 is shown on black over the whole display; later frames sit centred below the
            // logo.
            if ( screenCounter > 0 ) {
                clearScreen( g );
                g.drawImage(intro_image, width/2, (height+logo_height)/2, Graphics.VCENTER | Graphics.HCENTER );
            }
            else {
                g.setColor(0,0,0);
                g.fillRect(0,0,width,height);
            
                g.drawImage(intro_image, width/2, height/2, Graphics.VCENTER | Graphics.HCENTER );
            
            }
            break;
    
        case screen_menu:
            clearScreen( g );

             g.drawString("Play",         width/2, logo_height + 1*fontheight, Graphics.TOP | Graphics.HCENTER );
             g.drawString("Help",         width/2, logo_height + 2*fontheight, Graphics.TOP | Graphics.HCENTER );
             g.drawString("Exit Game",    width/2, logo_height + 3*fontheight, Graphics.TOP | Graphics.HCENTER );
         
            // With menuItem n, the box starts 2 px above text row n at logo_height+n*fontheight,
            // outlining that entry.
            g.drawRoundRect(bufferX, logo_height-2+fontheight*menuItem, gameWidth, fontheight, 4, 4);
        
            g.drawString("Hi-Score: "+hiscore,  width/2, logo_height + 5*fontheight, Graphics.TOP | Graphics.HCENTER );
            break;
        
        case screen_play:
            
            // Clipping keeps the scrolling course out of the logo band.
            g.setClip(0,logo_height,width,height-logo_height);
            g.setColor(colour_background);
            g.fillRect(0,logo_height,width,height-logo_height);
        
            // The second copy sits directly below the first, so as bufferY falls toward
            // -bufferheight, the top of the buffer reappears beneath its bottom.
            g.drawImage(bufferimage, bufferX, logo_height+bufferY, Graphics.LEFT | Graphics.TOP);
        
            g.drawImage(bufferimage, bufferX, logo_height+bufferY+bufferheight, Graphics.LEFT | Graphics.TOP);

            if (invulnerable_count%2 == 0) {
                // Frame 3 is the crashed sprite shown during the hold; otherwise the steering
                // direction picks the frame.
                g.drawImage(playerImage[hold_game?3:CurrentDirection], bufferX+playerX, logo_height+playerY, Graphics.LEFT | Graphics.TOP);
            }

            // Still in the background colour, this clears the HUD strip along the bottom edge.
            g.fillRect(0, height-fontheight-2, width, fontheight+2);
        
            g.setColor(colour_foreground);
            // Score on the left, seconds left in the centre and the right soft key label on the
            // right.
            g.drawString(""+Score, bufferX,         height-fontheight, Graphics.LEFT | Graphics.TOP );
            g.drawString(""+Time, width/2,         height-fontheight, Graphics.TOP | Graphics.HCENTER );
            g.drawString("OPTIONS",    width-bufferX,   height-fontheight, Graphics.TOP | Graphics.RIGHT);
        
        
            break;
        
        // Nothing is drawn for this screen.
        case screen_score:
        
            break;
        
        case screen_credits:
            clearScreen( g );
        
            // Centres the three lines vertically in the space below the logo.
            int startY = (height+logo_height)/2 - 2*fontheight;
        
            g.drawString("SnowPro v1.0",         width/2, startY, Graphics.TOP | Graphics.HCENTER );
            g.drawString("(c) Sample Studio",         width/2, startY+1*fontheight, Graphics.TOP | Graphics.HCENTER );
            g.drawString("2002",    width/2, startY+2*fontheight, Graphics.TOP | Graphics.HCENTER );
        
        
            g.drawString("CLOSE",    0, height, Graphics.LEFT | Graphics.BOTTOM);
        
            break;
        
        case screen_rules:
            clearScreen( g );
        
            try {
            
                // Line index menuItem+line-1 picks each visible wrapped line; the end offset minus
                // one drops the space or '~' that ended it.
                for (int line = 0; line < menuLines; line++) {
                    g.drawString(ruleString.substring( ruleBreaks[ menuItem+line-1 ], ruleBreaks[ menuItem+line ]-1  ),
                                 2,
                                 menuGraphicHeight+(fontheight*line),
                                 Graphics.TOP | Graphics.LEFT
                                 );
                }   

                // Draw scroll bars if necessary
            
                if ( menuItem > 1 || (menuItem + menuLines) <= menuLength ) {
                        
                    // Pixel height of the visible text block, used as the track length.
                    int scrollBarMax = (menuLines * fontheight);

                    g.drawRect(width-(2+7), menuGraphicHeight+pagemargin+5, 6, scrollBarMax-11);
                        
                    if ( menuLines >= menuLength )
                        g.fillRect(width-(2+5), menuGraphicHeight+pagemargin+7, 2+1, scrollBarMax-14);
                    else
                        g.fillRect(width-(2+5), menuGraphicHeight+pagemargin+((menuItem-1)*(scrollBarMax-14)/(menuLength))+7, 2+1, ((menuLines)*(scrollBarMax-14)/(menuLength)) );

                    // Each arrow is drawn grey when the view is already at that end.
                    g.drawImage((menuItem == 1)?arrowImageUpGrey:arrowImageUpBlack, width-2, menuGraphicHeight+pagemargin, Graphics.RIGHT | Graphics.TOP);
                    g.drawImage((menuItem+menuLines > menuLength)?arrowImageDownGrey:arrowImageDownBlack, width-2, menuGraphicHeight+pagemargin+scrollBarMax, Graphics.RIGHT | Graphics.BOTTOM);
                }
        
            }
            catch ( Exception e ) {
                // Reports the pager state if an offset falls outside the text or the break table.
                System.out.println("menuLines: "+menuLines+" menuItem: "+menuItem+" EX: "+e);
            }                
            break;
        
        case screen_ingameoption:
        
            clearScreen( g );
        
            g.drawString("OPTIONS", width/2, logo_height+2, Graphics.TOP | Graphics.HCENTER );
        
             g.drawString("Main Menu", width/2, logo_height+2+fontheight*2, Graphics.TOP | Graphics.HCENTER );
             g.drawString("Exit Game", width/2, logo_height+2+fontheight*3, Graphics.TOP | Graphics.HCENTER );
        
            // menuItem 1 outlines "Main Menu" and 2 outlines "Exit Game", each box starting 2 px
            // above its text.
            g.drawRoundRect(bufferX, logo_height-2+2+fontheight+menuItem*fontheight, gameWidth, fontheight, 4, 4);

            g.drawString("CLOSE",    0, height, Graphics.LEFT | Graphics.BOTTOM);
        
            break;
        
        case screen_win:
        
            clearScreen( g );
        
            // Same condition keyPressed uses to end the run: course 3 finished under 50000 points,
            // or the bonus course finished.
            if ((CurrentCourse == LAST_MAP && Score < 50000) || (CurrentCourse > LAST_MAP))
                g.drawString("Congratulations!", width/2, logo_height, Graphics.TOP | Graphics.HCENTER );
            else            
                g.drawString("Nice Work!", width/2, logo_height+1*fontheight, Graphics.TOP | Graphics.HCENTER );
        
        
            // Shows seconds used rather than seconds left, e.g. 40 left is shown as 59.
            g.drawString("Time: "+(99-Time),   width/2,         logo_height+fontheight*2, Graphics.TOP | Graphics.HCENTER );
            g.drawString("Score: "+displayScore,   width/2,         logo_height+fontheight*3, Graphics.TOP | Graphics.HCENTER );
        
        
            // Once the count-up has drained time_bonus, the next-step message replaces the bonus
            // line.
            if (time_bonus == 0) {
                if ((CurrentCourse == LAST_MAP && Score < 50000) || (CurrentCourse > LAST_MAP)) {
                    g.drawString("All courses",    width/2,   logo_height+fontheight*5, Graphics.TOP | Graphics.HCENTER);
                    g.drawString("complete.",    width/2,   logo_height+fontheight*6, Graphics.TOP | Graphics.HCENTER);
                }
                else if (CurrentCourse == LAST_MAP && Score >= 50000) {
                    g.drawString("Move on to the",    width/2,   logo_height+fontheight*5, Graphics.TOP | Graphics.HCENTER);
                    g.drawString("bonus course.",    width/2,   logo_height+fontheight*6, Graphics.TOP | Graphics.HCENTER);
                }
                else {
                    g.drawString("Move on to the",    width/2,   logo_height+fontheight*5, Graphics.TOP | Graphics.HCENTER);
                    g.drawString("next course.",    width/2,   logo_height+fontheight*6, Graphics.TOP | Graphics.HCENTER);
                }
            }
            else {
                g.drawString("Time Bonus: "+time_bonus,    width/2,   logo_height+fontheight*4, Graphics.TOP | Graphics.HCENTER);
            }                
            g.drawString("CLOSE",    0, height, Graphics.LEFT | Graphics.BOTTOM);
        
        
            break;
        
        case screen_countdown:
        
            // Only background and logo remain after the first repaint, because the frame image is
            // dropped below.
            g.setColor(colour_background);
            g.fillRect(0,0,width,height);
        
            g.drawImage(logo_image, width/2, 0, Graphics.TOP | Graphics.HCENTER );
        
            if (intro_image != null)
                g.drawImage(intro_image, width/2, (height+logo_height)/2, Graphics.VCENTER | Graphics.HCENTER );
            
            // Releases the frame until SimpleTimerEndEvent loads the next one.
            intro_image = null;
        
            break;
        
        case screen_select:
        
            clearScreen( g );
        
            g.drawImage(intro_image, width/2, (height+logo_height)/2, Graphics.VCENTER | Graphics.HCENTER );
        
            // The two labels sit over the soft keys that keyPressed maps to the two characters.
            g.drawString("Matty", 0,             height-fontheight, Graphics.TOP | Graphics.LEFT );
            g.drawString("Kaye",  width,        height-fontheight, Graphics.TOP | Graphics.RIGHT);
        
            break;
                
        case screen_win_face:
        // The result image loaded by EndGame is shown until a key moves on to the stats screen.
        case screen_lose_face:
            clearScreen( g );

            g.drawImage(intro_image, width/2, (height+logo_height)/2, Graphics.VCENTER | Graphics.HCENTER );
            g.drawString("CLOSE",    0, height, Graphics.LEFT | Graphics.BOTTOM);
        
            break;
        
        case screen_lose:

            clearScreen( g );

            g.drawString("Game Over", width/2, logo_height, Graphics.TOP | Graphics.HCENTER );

            // Time is shown as seconds used, as on the win screen.
            g.drawString("Time: "+(99-Time),   width/2,         logo_height+fontheight, Graphics.TOP | Graphics.HCENTER );
            g.drawString("Score: "+Score,   width/2,         logo_height+fontheight*2, Graphics.TOP | Graphics.HCENTER );

            g.drawString("CLOSE",    0, height, Graphics.LEFT | Graphics.BOTTOM);
            break;
        default:
            break;
        }
    }
    
    // ------------------------------------------------------------------------------

    private void SetMenuScreen() {

        // The high score is persisted only when beaten, so leaving rules or credits with Score 0
        // writes nothing.
        if ( Score > hiscore ) {
            hiscore = Score;
            writeRecords();
        }

        // Resetting CurrentCourse to 0 makes the next Play begin at course 1.
        Score = 0;
        CurrentCourse = 0;
        screenType = screen_menu;
        // Main menu has three entries, all visible.
        menuItem = 1;
        menuLines = 3;
        menuLength = 3;
    }


    // ------------------------------------------------------------------------------
    
    
    private byte GetMapItem(int mapSquare) {
        // Cells past the end of the map read as 0, so rows beyond the course are empty.
        if ((mapSquare/8) >= map.length)
            return 0;
        else            
            return (byte)(( map[mapSquare/8] >>> (7-(mapSquare%8))*4 ) & 0xF);
    }

    // ------------------------------------------------------------------------------
    
    private void startCourse() {

        // Each course allocates a new map array, so collection is requested before the switch.
        System.gc();
        
        screenType = screen_play;

        Moved = 0;
        MoveSpeed = 0;
        // Centred in the playfield: (120-20)/2 = 50.
        playerX = (gameWidth-cellSize)/2;
        // The player starts a couple of pixels into the first row.
        topDelta    = pagemargin;
        Time = 99;
        CurrentDirection = 1;
        GateMultiplier = 0;
        hold_game = false;
        pause_game = false;

        // CurrentCourse 1 to 4 selects the course map.
        switch (CurrentCourse) {
        case 1:
            map = new int[]{ 1073758208, 32768, -1879048192, 0, 16, 16777216, 2097152, 4096, 65553, 0, 805306368, 0, 270532864, 256, 268435456, 16, 268500993, 0, 268435456, 805306368, 269484033, 18874368, 268435456, 1048577, 50331664, 256, 269484032, 256, 268435456, 4097, 16781312, 12288, 1610612737, 65536, 1073152, 0, 65537, 1048576, 0, 85983248, 65792, 4096, 4097, 4096, 16777472, 3, 65536, 269484033, 1, 3, 1052672, 1, 1052672, 16777216, 271581185, 1052672, 16777216, 6291456, 16, 1048577, 2097152, 0, 768, 16, 269484032, 0, 1359020288, 0, 1052688, 0, 272, 285212672, 0, 286326784, 0, 805371904, 0, 24576, 272, 16777232, 268435456, 268435457, 1048576, 22024192, 16842752, 0, 16789504, 0, 65824, 0, 0, 1048577, 1052672, 0, 12288, 1, 4192, 65792, 16777216, 0, 1610614032, 0, 285216768, 65568, 1048576, 16781312, 256, 4097, 4098, 4096, 268435712, 48, 9437184, 4096, 268439552, 33554433, 65536, 268439553, 65552, 0, 268447745, 0, 1052689, 0, 4128, 16777216, 3, 0, 0, 287310080, 0, 1048849, 0, 12288, 0, 17, 269484032, 0, 353435904, 0, 1122305, 128, 9437184, 0, 170, -1431699456 };
            break;

            
        case 2:
            map = new int[]{ 1073758208, 32768, -1879048192, 16, 32, 16777216, 16777216, 33554432, 1048577, 16781312, 0, 24576, 0, 69888, 268435456, 3, 65536, 269484033, 2097152, 4096, 66304, 0, 65632, 0, 268435712, 1052672, 65537, 4115, 0, 1048592, 16777472, 1048576, 1380352, 256, 33558784, 16777216, 196624, 268500992, 0, 16847104, 0, 1049345, 16, 288, 16777216, 268435713, 0, -1875902464, 0, 2, 6291456, 33554432, 270532608, 1, 50331648, 17829888, 131073, 131072, 7340289, 0, 1, 806359040, 0, 85983248, 256, 1610612736, 268439552, 536948736, 257, 0, 4368, 268435456, 131072, 9437952, 0, 0, 268435713, 80, 257, 1052688, 0, 256, 1060864, 16777216, 65632, 69632, 0, 90177536, 4096, 65552, 268435712, 536871169, 6291456, 256, 50331904, 131073, 4099, 4096, 65552, 256, 16789538, 96, 0, 4128, 352321536, 0, 3149856, 1, 268435457, 4112, 256, 16777488, 1048577, 0, 805306368, 7340064, 1048576, 16781312, 16777472, 1048592, 16777472, 16, 768, 1610612736, 0, 1056789, 0, 257, 285212672, 3, 0, 1114128, 0, 273, 0, 19, 65536, 0, 2097152, 94208, 268435456, 65536, 1342181376, 65584, 0, 32768, -1879048192, 0, 43690, -1442840576 };
            break;

            

        case 3:
            map = new int[]{ 1073758208, 32768, -1879048192, 0, 16, 256, 536870912, 65555, 0, 270532864, 4096, 1879113728, 0, 96, 1048577, 285548544, 16, 1049344, 16777216, 1342242848, 0, 268435459, 1048576, 1, 6291456, 1052672, 16777232, 285212672, 536936448, 1048624, 16777216, 0, 286269440, 20496, 272, 268435456, 0, 17891328, 8388608, 12288, 0, 131168, 0, 4352, 8224, 0, 256, 805314560, 268435457, 65536, 1048688, 65536, 536870912, 65552, 0, 96, 1048576, 85983488, 256, 285212672, 16, 286261248, 0, 3145728, 0, -1878974464, 0, 4096, 65552, 261, 268435488, 1048576, 196608, 32, 0, 16781328, 16850944, 0, 4096, 268521760, 0, 268435457, 1048592, 65536, 196608, 65808, 268435457, 131184, 1342177280, 8208, 268435456, 0, 1048849, 0, 273, 16777216, 17, 1360003072, 0, 18878720, 0, 1048576, 17825792, 69632, 268443648, 48, 0, -1879048192, 268435457, 4097, 16, 16777488, 1048608, 0, 1610612736, 7340032, 1380352, 0, 4353, 16777216, 3145728, 0, 1052944, 0, 272, 285212672, 1, 536936448, 768, 273, 269484032, 0, 354418944, 0, 1114384, 0, 48, 8388608, 0, 16781312, 16777216, 85983232, 256, 16842768, 1610743808, 28672, 16, 0, 4099, 0, 304, 1048576, 1048576, 16973824, 0, 19922960, 256, 16781312, 1, 7360512, 0, 0, 16781328, 65536, 139776, 0, 32768, -1879048192, 0, 43690, -1442840576 };
            break;


            
        case 4:
            map = new int[]{ 1073758208, 0, 1122305, 268435713, 1048608, 0, 196736, 65553, 0, 4144, 16842784, 1048592, 96, 0, 805306368, 24624, 33554432, 6291457, 4096, 16842752, 1343229953, 2097152, 9437280, 3145728, 65552, 536870912, 268501505, 20481, 16777216, 268435456, 1879052544, 807403520, 268435456, 16, 65536, 65552, 1114112, 4096, 18874400, 16781328, 536870912, 286339072, 0, 536870912, 1052688, 65536, 65536, 8388864, 12288, 16777232, 20480, 4352, 18874368, 1, 1610612736, 100667392, 12288, 268435712, 1126400, 256, 6291456, 4352, 16777216, 2, 33554432, 2097184, 0, 285212704, 3145728, 8192, 8192, 806420480, 0, 7344128, 1114112, 33554432, 3145728, 1052929, 268435728, 69632, 16777216, 0, 285212704, 4352, 1344274432, 536871168, 268435456, 0, 805310720, 285344256, 268435712, 96, 0, 16, 269484288, 17826048, 12288, 1280, 1048576, 16777216, 268439553, 65552, 1048832, 16842752, 285212672, 805306368, 24576, 1610612736, 0, 1610612736, 1048577, 2097152, 0, 805306368, 48, 0, 0, 12288, 0, 3145728, 0, 0, 1617952768, 8192, 1114113, 112, 805306368, 0, 1114129, 16781313, 1048880, 268501008, 268435712, 256, 268501008, 1358959873, 1048576, 0, 6291456, 4128, 17891345, 1052673, 16777264, 65552, 268435713, 1049856, 1342177280, 1610637312, 536875264, 285220864, 285212928, 1114208, 1048577, 50331664, 512, 268455936, 268632336, 536936704, 269492225, 1, 806355200, 269484033, -2147446784, 0, 0, -1431655936 };
            break;

        }                                 

        bufferY = 0;
        // Checkpoint flags are set below as rows A and B are filled.
        gateMissedA = gateMissedB = false;
        
        // Row A is map cells 0 to 5 and row B cells 6 to 11; a slot's type is the cell value minus
        // one, with -1 and status 0 for empty.
        for (int i = 0; i<6; i++) {

            if (GetMapItem(i)>0) {        

                objectTypeA[i] = (byte)(GetMapItem(i)-1); 
                objectStatusA[i] = 1;
                // Type 2 is a checkpoint, flagged as missed until the player passes through it.
                if (objectTypeA[i] == 2)
                    gateMissedA = true;
            }
            else {
                objectTypeA[i] = -1; 
                objectStatusA[i] = 0;
            }

            if (GetMapItem(i+6)>0) {

                objectTypeB[i] = (byte)(GetMapItem(i+6)-1); 
                objectStatusB[i] = 1;
                if (objectTypeB[i] == 2)
                    gateMissedB = true;
            }
            else {
                objectTypeB[i] = -1;
                objectStatusB[i] = (objectStatusA[i] > 0 && objectLife[ objectTypeA[i] ] > 1)?(short)2:(short)0;    // Multi-row object from row A continues into row B

            }
        }

        // Row B came from cells 6 to 11, so the next row to load starts at 12 = 6+6.
        topByteCount = 6;

        // Draw background for buffer       

        Graphics bufferGraphics = bufferimage.getGraphics();            
        // Blanks the whole buffer to snow before the starting rows are drawn.
        bufferGraphics.setColor( colour_snow );
        bufferGraphics.fillRect(0,0,width,bufferheight);

        // Draw the rows visible at the start
        
        bottomByteCount = 0;

        // Draws rows from the buffer top until the visible play height is covered; e.g. 108 px
        // visible draws rows at 0 to 100, leaving bottomY 120 and bottomByteCount 36.
        for (bottomY=0;bottomY<height-logo_height;bottomY+=cellSize) {
            int startX = 0; 
            for (int i=0;i<6;i++) {
                byte itemNumber = GetMapItem(bottomByteCount);
                bottomByteCount++;
                if (itemNumber > 0) {

                    if (itemNumber == 2) {      // Tree shifted by half a cell
                        bufferGraphics.drawImage(objectImage[0], startX+10, bottomY, Graphics.LEFT | Graphics.TOP );
                    }                          
                    else
                        bufferGraphics.drawImage(objectImage[itemNumber-1], startX, bottomY, Graphics.LEFT | Graphics.TOP );

                }
                startX += cellSize;
            }
        }

        // Start the game timer
        simpletimertask = new SimpleTimerTask(this, timer_play);
        // The play tick fires every 120 ms, so ten ticks, one displayed second, last 1.2 s.
        timer.scheduleAtFixedRate(simpletimertask,20L*6L,20L*6L);
        coursetime = 0;
    }
        
    // ------------------------------------------------------------------------------
         
     protected void keyPressed(int keyCode) {

         // Dispatches on the current screen; most branches only change screen state and rely on
         // the repaint at the end.
         switch (screenType) {
         case screen_splash:
             // Any key skips the splash; the pending splash timer then finds a different screen
             // and stops the sequence.
             intro_image = null;
             SetMenuScreen();
             break;
     
         case screen_menu:
     
             // Up and down move the highlight within 1..menuLength.
             if (getGameAction(keyCode) == UP && menuItem > 1) {
                 menuItem--;
             }
             else if (getGameAction(keyCode) == DOWN && menuItem < menuLength) {
                 menuItem++;
             }
             else if (getGameAction(keyCode) == FIRE) {
                 // Item 1 leads to character select, item 2 to the rules pager and item 3 to the
                 // credits screen, from which the left soft key exits.
                 switch (menuItem) {
                 case 1:
                     try {
                         intro_image = Image.createImage("/mf_face.png");
                     } catch (Exception e) {
     
                     }
                     screenType = screen_select;
                     break;
                 case 2:
                     screenType = screen_rules;
     
                     // The wrap is computed once and reused by later visits.
                     if ( ruleBreaks == null ) {
                         Vector aVector = new Vector();
                         int startPoint = 0;
                         int nextBreak = 0;
                         int stringLength = ruleString.length();
                                 
                         // Each pass records a line start, then consumes characters until the line
                         // is width-9 px wide (room for the scroll bar), the text ends, or a '~'
                         // is reached.
                         while ( nextBreak < stringLength ) {
                             aVector.addElement(new Integer(nextBreak));
                             int rowWidth = 0;
                             // The loop body is empty; the increment adds each character's width
                             // and advances nextBreak.
                             for (rowWidth = 0; (rowWidth < width-9) && (nextBreak < stringLength) && (ruleString.charAt(nextBreak) != '~'); rowWidth += font.charWidth( ruleString.charAt(nextBreak++) ));
                                     
                             if (rowWidth >= width-9) {      // Line is full, so break it at the last space
                                 // Steps back to the character that pushed the line over the
                                 // width, then searches backward from it for a space.
                                 nextBreak--;
                                 int lastSpace = nextBreak;
                                 while (lastSpace > startPoint && ruleString.charAt(lastSpace) != ' ') lastSpace--;
                                 if (lastSpace > startPoint)
                                     nextBreak = lastSpace+1;
                             }
                             else {
                                 // Steps past the '~' or past the end of the text, so the paint
                                 // substring's minus-one end excludes it.
                                 nextBreak++;
                             }   
                         }                                    
                                 
         
                         // Closing offset, so the last line has an end.
                         aVector.addElement(new Integer(nextBreak));
                     
                         ruleBreaks = new int[ aVector.size() ];
                                 
                         for (int t = aVector.size()-1; t >= 0; t-- ) {
                             ruleBreaks[t] = ((Integer)aVector.elementAt(t)).intValue();
                         }
                     }
     
                     menuItem = 1;
                     menuGraphicHeight = logo_height;            
                     // One fewer than the offsets, since the last offset only ends the final line.
                     menuLength = ruleBreaks.length-1;
                     // Rows that fit below the logo, capped at the line count; e.g. height 128,
                     // logo 20 and fontheight 12 give (128-20-2)/12 = 8.
                     menuLines = Math.min((height-menuGraphicHeight-pagemargin)/fontheight, menuLength);

                     break;
                 
                 case 3: // Credits
                     screenType = screen_credits;
                     break;
                 }
             }
             else if (keyCode == LEFT_SOFTKEY) {     // Return to game
                 pause_game = false;
                 screenType = screen_play;           
             }
             break;
     
         case screen_play:
     
             if (!hold_game) {                 // No key can be pressed while you are crashed
                 // Steering works only while moving, so a stopped rider stays facing straight.
                 if (keyCode == getKeyCode(LEFT) ) {
                     if (MoveSpeed > 0)
                         CurrentDirection = 0;
                 }
                 else if (keyCode == getKeyCode(RIGHT) ) {
                     if (MoveSpeed > 0)                 
                         CurrentDirection = 2;
                 }
                 else if (keyCode == getKeyCode(UP) ) {
                     // Slowing down needs speed; speeding up with down also works from rest.
                     if (MoveSpeed > 0)
                         Acceleration = -1;                
                 }
                 else if (keyCode == getKeyCode(DOWN) ) {
                     Acceleration = 1;
                 }
                 else if (keyCode == RIGHT_SOFTKEY) {
                     // Opens the options overlay; play ticks keep arriving but do nothing while
                     // pause_game is set.
                     pause_game = true;
                     screenType = screen_ingameoption;
                     menuItem = 1;
                     menuLines = 2;
                     menuLength = 2;
                 }
             }
             break;
             
             
         case screen_countdown:
             // Keys are ignored until the countdown starts the course.
             break;
     
     
         case screen_ingameoption:
     
            if (getGameAction(keyCode) == UP && menuItem > 1) {
                menuItem--;
            }
            else if (getGameAction(keyCode) == DOWN && menuItem < menuLength) {
                menuItem++;
            }
            else if (getGameAction(keyCode) == FIRE) { 
                // Both choices stop the play task before leaving; "Exit Game" goes to the credits
                // screen, where the left soft key exits.
                if (menuItem == 1) {
                    simpletimertask.cancel();
                     SetMenuScreen();
                }
                else if (menuItem == 2) {
                    simpletimertask.cancel();
                     screenType = screen_credits;
                }
            }
            else if (keyCode == LEFT_SOFTKEY) {    // Return to game
                pause_game = false;
                screenType = screen_play;   
            }
     
             break;
     
         case screen_lose_face:
             // Any key moves from the result image to the game-over stats.
             screenType = screen_lose;
             break;
     
         case screen_credits:
            if (keyCode == LEFT_SOFTKEY) {       // Exit the application
                 snowboarder.midletExit();
            }
             break;
     
         case screen_rules:

             // Up and down scroll one line, bounded so the last line stays on screen; any other
             // key returns to the menu.
             if (keyCode == getKeyCode(UP) || keyCode == getKeyCode(DOWN)) {
                 if ( keyCode == getKeyCode(UP) && menuItem > 1 )
                     menuItem--;
                 else if ( keyCode == getKeyCode(DOWN) && (menuItem + menuLines) <= menuLength )
                     menuItem++;                                
             }
             else {
                 SetMenuScreen();
             }
             break;
     
         case screen_win:
             // Any key stops the score count-up, but Score already includes the full bonus from
             // EndGame, so only the display stops early.
             simpletimertask.cancel();
            if ( keyCode == LEFT_SOFTKEY) {
                 // Same end-of-run test as the win screen text: back to the menu, or count down
                 // into the next course.
                 if ((CurrentCourse == LAST_MAP && Score < 50000) || (CurrentCourse > LAST_MAP)) {
                     SetMenuScreen();
                 }
                 else {
                     StartCountdown();
                 }
            }
             break;
     
         case screen_lose:
            if ( keyCode == LEFT_SOFTKEY) {
                 SetMenuScreen();
            }
             break;
     
         case screen_select:
             // Only the soft keys choose; other keys leave the select screen up.
             switch (keyCode) {
     
             case LEFT_SOFTKEY:
                 player_sex = sex_male;
                 StartCountdown();
                 break;
             
             case RIGHT_SOFTKEY:
                 player_sex = sex_female;
                 StartCountdown();
                 break;
             }
             break;
     
     
         case screen_win_face:
             // The count-up begins 750 ms after the key, then adds 100 points every 100 ms.
             simpletimertask = new SimpleTimerTask(this, timer_score);
             timer.scheduleAtFixedRate(simpletimertask,750L,100L);
     
             screenType = screen_win;
             break;
         
     
         default:
             // Any key on a screen without its own branch returns to the menu.
             SetMenuScreen();
             break;
         }
     
         // The game screen is repainted by its own timer
     
         if (screenType != screen_play)
             repaint();
     }
     
    // ------------------------------------------------------------------------------

     protected void keyReleased(int keyCode) {
     
         // Releases are ignored while crashed or off the play screen.
         if (screenType == screen_play && !hold_game) {
     
     
             if (keyCode == getKeyCode(LEFT) || keyCode == getKeyCode(RIGHT)) {
                 // Letting go of a steering key straightens the rider only while moving.
                 if (MoveSpeed > 0)
                     CurrentDirection = 1;
             }
            else if (keyCode == getKeyCode(UP) || keyCode == getKeyCode(DOWN) ) {
                // Releasing up or down keeps the current speed.
                Acceleration = 0;
            }
         }
     }
     
    // --------------------------------------------------------------------------------

    private void updateCourse() {
    
        // Requested on every play tick, before the buffer drawing.
        System.gc();

        int startX;

        // Speed clamps to 0..maxSpeed, and reaching either bound also ends the acceleration, so
        // holding a key cannot push past it.
        MoveSpeed += Acceleration;
        if (MoveSpeed <= 0) {
            MoveSpeed = 0;
            Acceleration = 0;
        }
        else if (MoveSpeed > maxSpeed) {
            MoveSpeed = maxSpeed;        
            Acceleration = 0;
        }                            
        Moved += MoveSpeed;
        // Kept within one cell.
        if (Moved >= cellSize) {
            Moved -= cellSize;        
        }

        // All erasing and new rows draw into the off-screen buffer, never straight to the display.
        Graphics bufferGraphics = bufferimage.getGraphics();        
    
    
        // Keep filling in spare areas
    
        bufferGraphics.setColor( colour_snow );

        // Top section
     
        bufferGraphics.fillRect(0,-bufferY,width,MoveSpeed);

        // The strip leaving the top of the view is cleared to snow so the area is blank when it
        // reappears at the bottom; this second fill covers the part of the strip that runs past
        // the buffer's bottom edge and wraps to its top.
        if (-bufferheight-bufferY+MoveSpeed >= 0) {

            // Bottom section
                
            bufferGraphics.fillRect(0,-bufferheight-bufferY,width,MoveSpeed);
        }

    
        // Scrolling moves the buffer up while the player stays still.
        bufferY -= MoveSpeed;
    
        // Once the first copy is fully above the view, both offsets shift by bufferheight; e.g.
        // bufferheight 176 turns bufferY -178 into -2 and bottomY 190 into 14.
        if (bufferY+bufferheight <= 0) {
            bufferY += bufferheight;
            bottomY -= bufferheight;
        }
    
        // A new map row is drawn when the drawn area's bottom edge rises into the visible play
        // height; at most one row per tick.
        if (bufferY+bottomY < height-logo_height) {
            startX = 0;
            for (int i=0;i<6;i++) {
                byte itemNumber = GetMapItem(bottomByteCount);
                bottomByteCount++;
                if (itemNumber > 0) {

                    if (itemNumber == 2) {      // Tree shifted by half a cell
                        bufferGraphics.drawImage(objectImage[0], startX+10, bottomY, Graphics.LEFT | Graphics.TOP );
                        // Objects whose rows would run past the buffer bottom are drawn a second
                        // time bufferheight higher, so the wrapped part shows at the top.
                        if (bottomY + objectLife[1]*cellSize > bufferheight)
                            bufferGraphics.drawImage(objectImage[0], startX+10, bottomY-bufferheight, Graphics.LEFT | Graphics.TOP );
                    }                         
                    else {
                        bufferGraphics.drawImage(objectImage[itemNumber-1], startX, bottomY, Graphics.LEFT | Graphics.TOP );
                        if (bottomY + objectLife[itemNumber-1]*cellSize > bufferheight)
                            bufferGraphics.drawImage(objectImage[itemNumber-1], startX, bottomY-bufferheight, Graphics.LEFT | Graphics.TOP );
                    }
                }
                startX += cellSize;
            }
            // The next row goes one cell lower in the buffer.
            bottomY += cellSize;
        }

        // Left/Right movement
    
    
        if (CurrentDirection == 0) {
            // Sideways speed equals forward speed, clamped to 0..gameWidth-cellSize.
            if ((playerX-MoveSpeed) >= 0)
                playerX -= MoveSpeed;
            else
                playerX = 0;
        }
        else if (CurrentDirection == 2) {
            if ((playerX+MoveSpeed) <= gameWidth-cellSize)  {
                playerX += MoveSpeed;
            }
            else {
                playerX = gameWidth-cellSize;
            }
        }
        
        // Play continues while seconds remain; otherwise the run is lost below.
        if (Time > 0) {       // Game is not over

        topDelta += MoveSpeed;

            // Track the objects in the two rows under the player
    
            if (topDelta >= cellSize) {    // Moved a full row
                // Row advance: B moves into A and the next map row loads into B.
                topDelta -= cellSize;
        
                topByteCount += 6;

                // Shift row B up into row A
                System.arraycopy(objectTypeB, 0, objectTypeA, 0, 6);
                System.arraycopy(objectStatusB, 0, objectStatusA, 0, 6);
                // A gate that scrolls past without being passed is penalised
                if (gateMissedA) {
                    GateMultiplier = 0;
                    Time -= 3;
                }

                // The new row B starts unflagged until a checkpoint is found in it.
                gateMissedA = gateMissedB;
                gateMissedB = false;
        
                // Each row-B slot takes a new object from the map, or continues a tall object from
                // the previous row by counting its status up and freeing it at objectLife; e.g. a
                // crowd (life 3) is in A with status 1, 2, then 3 before its slot clears.
                for (int i = 0; i < 6; i++) {
                    if (GetMapItem(topByteCount+i) > 0) {        
        
                        objectTypeB[i] = (byte)(GetMapItem(topByteCount+i)-1); 
                        objectStatusB[i] = 1;
                        if (objectTypeB[i] == 2)
                            gateMissedB = true;
                    }
                    else if (objectStatusB[i] > 0){
                        if (objectStatusB[i] == objectLife[ objectTypeB[i] ]) {
                            objectTypeB[i] = -1;
                            objectStatusB[i] = 0;
        
                        }
                        else {
                            objectStatusB[i]++;
                        }
                    }                          
                }
            }

            // Collision detection algorithm
    
            int startByte = (playerX/cellSize) + (((playerX/cellSize)*cellSize == playerX)?0:1);    
        
            int hitItem = -1;
            int isHitB = 0;
            // Player hit box in playfield x and row-relative y, taken from the current direction's
            // entry.
            int aniLeft = playerX+playerSize[CurrentDirection][0];
            int aniRight = playerX+playerSize[CurrentDirection][2];
            int aniTop = topDelta+playerSize[CurrentDirection][1];
            int aniBottom = topDelta+playerSize[CurrentDirection][3];
            int i;
        
            startX = 0;

            for (i=0;i<=startByte;i++) {
                // Row A objects are hit on horizontal overlap with the player top at or above the
                // object's bottom; each extra status row lifts that bottom by one cell.
                if (objectStatusA[i] > 0 && aniLeft   <= startX+objectSize[objectTypeA[i]][2] &&
                    aniRight  >= startX+objectSize[objectTypeA[i]][0] &&
                    aniTop    <=  objectSize[objectTypeA[i]][3]-((objectStatusA[i]-1)*cellSize) ) {               // Hit object on A   
                    hitItem = objectTypeA[i];

                    break;
                }
                else if (objectStatusB[i] > 0 && aniLeft   <= startX+objectSize[objectTypeB[i]][2] &&
                         aniRight  >= startX+objectSize[objectTypeB[i]][0] &&
                         aniTop    <=  objectSize[objectTypeB[i]][3]-((objectStatusB[i]-2)*cellSize) &&
                         aniBottom >=  objectSize[objectTypeB[i]][1]-((objectStatusB[i]-2)*cellSize) ) {   // Hit object on B
                    hitItem = objectTypeB[i];
                    isHitB = 1;
                    break;
                }

                // i and startX stay at the first hit column, so the code below can remove that
                // object and erase its graphics.
                startX += cellSize;
            }        

            if (hitItem >= 0) {

                // Reaching the finish ends the run as a win.
                if (hitItem == 9) {     // Finish
                    // End of game

                    MoveSpeed = 0; // Stop the player at the finish
                    simpletimertask.cancel();
                    EndGame(true);
                    return;

                }                
                else if (hitItem == 4) {        // Clock
                    // A clock gives 3 seconds, never above 99.
                    Time = (short) Math.min(99, Time+3);

                    // Buffer y of the current row A; a row-B clock lies one cell lower.
                    int clearY = -bufferY+playerY-topDelta;

                    if (isHitB == 0) {
                        objectStatusA[i] = 0;
                        objectTypeA[i] = -1;
                        
                    }
                    else {
                        objectStatusB[i] = 0;
                        objectTypeB[i] = -1;
                        clearY += cellSize;
                    }
                    
                    
                    // Erases the collected clock with snow, still the current colour; the second
                    // fill covers its wrapped part.
                    bufferGraphics.fillRect(startX, clearY, 1*cellSize, 1*cellSize);
                    if (clearY+cellSize > bufferheight)
                        bufferGraphics.fillRect(startX, clearY-bufferheight, 1*cellSize, 1*cellSize);
                    
                }       
                else if (hitItem == 2) {            // Gate
                    // Consecutive checkpoints score 100 times their run length, e.g. the third in
                    // a row gives 300; clearing the flag cancels the missed penalty.
                    GateMultiplier++;
                    Score += 100 * GateMultiplier;

                    if (isHitB == 0) {
                        objectStatusA[i] = 0;
                        objectTypeA[i] = -1;
                        gateMissedA = false; 
                    }
                    else {
                        objectStatusB[i] = 0;
                        objectTypeB[i] = -1;
                        gateMissedB = false; 
                    }

                    
                     
                }
                else if (invulnerable_count == 0) {
                    // Set the hold
                    hold_game = true;
                    hold_count = 20;
                    MoveSpeed = 0;
                    Moved = 0;
                }
            }                
        }
        else {     // GAME OVER

            // Time ran out: the run ends as a loss.
            MoveSpeed = 0;
            simpletimertask.cancel();
            EndGame(false);
            return;
        }            
    }

    // -----------------------------------------------------------------------------    

    private void StartCountdown() {
        // The countdown reuses the splash counter from 1, showing each frame for 800 ms.
        screenCounter = 1;
        try {
            intro_image = Image.createImage("/countdown"+screenCounter+".png");
        } catch (Exception e) {
   
        }
        StartSimpleTimer( timer_countdown, 800);
        screenType = screen_countdown;
    }


    // -----------------------------------------------------------------------------    


    private void EndGame(boolean won) {

        if (won) {

            // Seconds left become the bonus: displayScore keeps the pre-bonus score for the
            // count-up while Score gets the full amount, e.g. 30 seconds adds 3000.
            time_bonus = Time;
            displayScore = Score;
            Score += (Time*100);

            try {
                intro_image = Image.createImage((player_sex == sex_male)?"/boy_win.png":"/girl_win.png");
            } catch (Exception e) {

            }
            // The result image waits for a key, which starts the bonus count-up.
            screenType = screen_win_face;
        }
        else {
            try {
                intro_image = Image.createImage((player_sex == sex_male)?"/boy_lose.png":"/girl_lose.png");
            } catch (Exception e) {

            }
            screenType = screen_lose_face;
        }

        repaint();

    }

    /**
     * One-shot task after pause ms, stored so it can be cancelled.
     */
    private void StartSimpleTimer( short timernum, int pause) {
        simpletimertask = new SimpleTimerTask(this, timernum);
        timer.schedule( simpletimertask, pause );
    }

    /**
     * Receives the id given when the task was created; handles every timer kind and repaints at
     * the end.
     */
    public void SimpleTimerEndEvent( short timerId ) {
        
        if ( timerId == timer_splash ) {
            // A splash event that arrives after the splash was skipped is ignored.
            if ( screenType == screen_splash ) {
                screenCounter++;
                // Frames 1 to 7 each schedule the next step with their own pause; past frame 7 the
                // menu appears.
                if ( screenCounter <= splashMAX ) {
                    try {
                        intro_image = Image.createImage("/"+screenCounter+".png");
                    } catch (Exception e) {
                        System.out.println("Splash image not found");
                    }
                    StartSimpleTimer( timer_splash,splashPause[screenCounter] );
                }
                else {
                    intro_image = null;
                    SetMenuScreen();
                }                        
            }
        }
        
        else if (timerId == timer_countdown) {

            screenCounter++;
            // After countdown frame 4 the course counter advances and play begins.
            if (screenCounter > countdownMAX) {
                CurrentCourse++;
                startCourse();
            }   
            else {
                try {
                    intro_image = Image.createImage("/countdown"+screenCounter+".png");
                } catch (Exception e) {
           
                }
                StartSimpleTimer( timer_countdown, 800 );
            }
        }

        else if (timerId == timer_play) {
            // Paused ticks skip all updates, so the clock and counters stop.
            if (!pause_game) {
                coursetime++;
                if (invulnerable_count > 0)
                    invulnerable_count--;
                
                // During a crash the freeze counts down instead of the course moving.
                if (hold_game) {
                    if (hold_count > 0) {
                        hold_count--;
                    }
                    else {
                        System.gc();

                        // Recovery resets the checkpoint run, straightens the rider and grants 20
                        // ticks of invulnerability.
                        hold_game = false;
                        GateMultiplier = 0;
                        CurrentDirection = 1;
                        invulnerable_count = 20;
                    }
                }
                else {
                    // During updateCourse a finish or timeout cancels this task and switches
                    // screens.
                    updateCourse();         // Sets hold_game to true if crash
                }
                
                // Ten 120 ms ticks take one second off Time.
                if (coursetime >= 10) {         // If coursetime is equal to ten then reduce time left
                    coursetime = 0;
                    Time--;
                }
            }
        }

        else if (timerId == timer_score) {
            // The count-up task stops itself once the bonus is spent.
            if (time_bonus == 0)
                simpletimertask.cancel();       
            else {
                displayScore += 100;
                time_bonus--;
            }
        }
        
        // Every timer event repaints, including paused play ticks.
        repaint();
    }
}
