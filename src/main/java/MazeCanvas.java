/*
 * Runs a maze level in which a player sprite and a ghost sprite move in step on an 8 by 15 grid of
 * 8-pixel cells, each trying to reach its own exit. startLevel stores the menu settings and calls
 * drawLevel. drawLevel loads the level resource into tilemap, paints the static maze into an
 * off-screen image, and places both sprites. startLevel then starts a thread whose run loop calls
 * repaint at a fixed delay. Each paint copies that image to the screen and advances the game: it
 * moves both sprites one pixel along any armed direction, checks walls, plays the fall animation
 * on empty cells, and loads the next level when both sprites stand on their exits. keyPressed arms
 * directions and switches levels, while keyReleased only clears the held-key flags that decide
 * whether a move carries on past one cell.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class MazeCanvas extends Canvas implements Runnable {

    // COORDINATES
    private int rectX, rectY;
    /**
     * Size in pixels of the off-screen image and of every repaint request.
     */
    private int w, h;
    /**
     * Player sprite's top-left pixel and its image index; 0 is standing, and 1 to 3 are the fall
     * frames played on an empty cell.
     */
    private int x, y, frame;
    private int x2, y2, frame2;
    /**
     * Current and starting cells of player and ghost; the start cells come from the level data and
     * resetState returns the sprites to them.
     */
    private int col, row, col_start, row_start, col2, row2, col2_start, row2_start;
    /**
     * Pixels travelled into the current one-cell step; it must land exactly on cellSize, so
     * cellSize has to be a whole multiple of speed or a step never completes.
     */
    private int steps, steps2; 
    
    /**
     * level runs 0 to 11 and wraps at both ends; delay is the sleep between repaints in
     * milliseconds.
     */
    private int level, delay, speed, cellSize;    
    /**
     * Per cell, index 0 is the cell kind and index 1 the wall code. Going by paint and drawLevel:
     * kind 0 is empty (a sprite there falls), 2 and 4 are the player and ghost starts, and 3 and 5
     * are their exits. Wall codes are 1 right, 2 left, 3 top, 4 bottom, 5 bottom and left, 6 top
     * and right, 7 top and left, 8 bottom and right, 9 left and right, 10 top and bottom.
     */
    private int tilemap[][][] = new int[8][15][2]; //rows, columns
    /**
     * Off-screen maze background; drawLevel paints it once per level and paint copies it each
     * frame through bg.
     */
    private Image buf;
    private Graphics bg;
    /**
     * Index 3 is the last fall frame; reaching it triggers resetState.
     */
    private Image player[] = new Image[4]; 
    private Image ghost[] = new Image[4];
    /**
     * By where drawLevel places them: 0 is the floor, 1 a vertical wall piece, 2 a horizontal wall
     * piece, and 3 the exit marker.
     */
    private Image tiles[] = new Image[4];
    /**
     * 0 and 1 are the exit indicator off and on, 2 and 3 are drawn on the bottom bar, and 4 is the
     * full backdrop.
     */
    private Image g_menu[] = new Image[5];
    private Image fonts[] = new Image[31];
    private Image nums[] = new Image[10];
    private Mazeness midlet;
    private MenuScreen menu;
    private Player musicPlayer;
    private Thread th;
    /**
     * A character's index here selects its glyph in fonts; a character not listed is neither drawn
     * nor given space.
     */
    private String charset; //characters in the same order as the font images
  
    /**
     * move flags mean a direction is armed for a sprite; allow flags mean a step in that direction
     * passed the wall checks and is under way; kR, kL, kU and kD mean a key is still held.
     */
    private boolean running, moveRight, moveLeft, moveUp, moveDown,
                    moveRight2, moveLeft2, moveUp2, moveDown2, 
                    kR, kL, kU, kD, allowRight, allowLeft, allowUp, allowDown,
                    gAllowLeft, gAllowRight, gAllowUp, gAllowDown,
                    exit, exit2, vibrated, vibrationOn, musicOn,
                    levelReady, winning;
    
    private int keyAction;
 
    /**
     * Sets the initial state and loads every sprite, tile and menu image, which paint and
     * drawLevel use without further checks.
     */
    public MazeCanvas(Mazeness midlet, MenuScreen menu, Image fonts[], Image nums[]) {
        
        // One cell takes cellSize / speed paints: 8 / 1 gives eight frames, about 400 ms at the 50
        // ms delay plus painting time.
        speed = 1; //pixels moved per frame
        cellSize = 8; //size of each cell in pixels
        x = 0; y = 0; //player sprite position
        frame = 0; //draw this image frame
        x2 = 0; y2 = 0;
        frame2 = 0;
        w = 128;  h = 160;   
        
        col = 0; row = 0; //player cell
        col_start = 0; row_start = 0;
        col2 = 0; row2 = 0; //ghost cell
        col2_start = 0; row2_start = 0;
        // rectX and rectY give the pixel origin of cell (0,0); drawLevel steps them 8 pixels per
        // cell and restores them afterwards.
        level = 0;  delay = 50; rectX = 4; rectY = 64;

        steps = 0;
        steps2 = 0;
      
        running = true; moveRight = false; moveLeft = false; moveUp = false; moveDown = false;
        moveRight2 = false; moveLeft2 = false; moveUp2 = false; moveDown2 = false; 
        kR = false; kL = false; kU = false; kD = false; allowRight = false; allowLeft = false; allowUp = false; allowDown = false;
        gAllowLeft = false; gAllowRight = false; gAllowUp = false; gAllowDown = false; exit = false; exit2 = false;
        vibrated = false;
        vibrationOn = true; musicOn = true;
        levelReady = false; winning = false;
        
        // Order must match the fonts array passed in, one glyph per character.
        charset = "abcdefghijklmnopqrstuvwxyz:.-*# ";
 
        this.nums = nums;
        this.fonts = fonts;
        this.midlet = midlet;
        this.menu = menu;
       
        setFullScreenMode(true);
        
        try {
            int ch;
            // The whole resource is read into memory one byte at a time, because Image.createImage
            // decodes from an array slice given by offset and length.
            InputStream is = this.getClass().getResourceAsStream("/g.aga");    
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
   
            // If the resource is missing the stream is null, so the read throws; the catch below
            // absorbs it and leaves these image slots null.
            while ((ch=is.read()) != -1)  { bos.write(ch);  }
            is.close();
            
            byte[] spriteData = bos.toByteArray(); 
            
            // Each image is decoded from a fixed offset and length inside the one resource, so any
            // change to that resource requires updating every pair.
            player[0] = Image.createImage(spriteData, 0, 149);
            player[1] = Image.createImage(spriteData, 149, 143);
            player[2] = Image.createImage(spriteData, 292, 131);
            player[3] = Image.createImage(spriteData, 1282, 106);
            
            ghost[0] = Image.createImage(spriteData, 423, 149);
            ghost[1] = Image.createImage(spriteData, 572, 143);
            ghost[2] = Image.createImage(spriteData, 715, 131);
            ghost[3] = Image.createImage(spriteData, 1282, 106);
                
            tiles[0] = Image.createImage(spriteData, 846, 122);
            tiles[1] = Image.createImage(spriteData, 968, 92);
            tiles[2] = Image.createImage(spriteData, 1060, 92);
            tiles[3] = Image.createImage(spriteData, 1152, 130);
            
            System.gc();
        }
       catch(Exception caughtException) { System.out.println("here cast"); } 
     
        // Same pattern for the menu images; a failure here leaves g_menu entries null, which
        // drawLevel and paint draw on every pass.
        try{
            
            int ch2;
            InputStream is2 = this.getClass().getResourceAsStream("/gm.aga");
            ByteArrayOutputStream bos2 = new ByteArrayOutputStream();
            
            
            while ((ch2=is2.read()) != -1)  { bos2.write(ch2);  }
            is2.close();
            
            byte[] menuData = bos2.toByteArray();
            
            g_menu[0] = Image.createImage(menuData, 0, 152);
            g_menu[1] = Image.createImage(menuData, 152, 157);
            g_menu[2] = Image.createImage(menuData, 309, 142);
            g_menu[3] = Image.createImage(menuData, 451, 143);
            g_menu[4] = Image.createImage(menuData, 594, 2300);
                                                
            System.gc();
        }
        catch(Exception caughtException) { System.out.println("here g_menu"); }
        
        buf = Image.createImage(w, h);
        bg = buf.getGraphics();
        
    }
    
    /**
     * Key 0 returns to the menu, star and pound change level, and a direction key arms player and
     * ghost together, so the ghost always tries the same direction as the player.
     */
    public final void keyPressed(int key) {
      
    keyAction = this.getGameAction(key);
          
    //stop the music and revert back to menu
    if(key == Canvas.KEY_NUM0) {
        if(musicPlayer != null) {
            try  { musicPlayer.stop(); }
            catch(Exception e)  { }
        }               
        Mazeness.display.setCurrent(menu);
    }
    
    //previous level
    if(key == Canvas.KEY_STAR && levelReady) {
        levelReady = false;
        if(level > 0) {  level--; drawLevel(); }
        else {  level = 11; drawLevel(); }
    }
    //next level
    if(key == Canvas.KEY_POUND && levelReady) {
        levelReady = false;
        if(level < 11)  {  level++; drawLevel();  }
        else {  level = 0; drawLevel(); }
    }
     
    // New directions are accepted only when no allow flag is set, that is, when neither sprite is
    // partway through a step.
    if(!allowRight && !allowLeft && !allowUp && !allowDown && !gAllowLeft && !gAllowRight && !gAllowUp && !gAllowDown) { 
        
        // Several directions can be armed at once; paint then tries them in the order left, right,
        // up, down.
        if(keyAction == Canvas.RIGHT || keyAction == Canvas.KEY_NUM6 || key == Canvas.KEY_NUM6) {
            moveRight = true; moveRight2 = true; kR = true; 
        } 
        
        if(keyAction == Canvas.LEFT || keyAction == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM4) {
            moveLeft = true; moveLeft2 = true; kL = true; 
        }
        
        if(keyAction == Canvas.UP || keyAction == Canvas.KEY_NUM2 || key == Canvas.KEY_NUM2) {  
            moveUp = true; moveUp2 = true; kU = true;
        } 
        
        if(keyAction == Canvas.DOWN || keyAction == Canvas.KEY_NUM8 || key == Canvas.KEY_NUM8) {
            moveDown = true; moveDown2 = true; kD = true;
        }         
     }
    } 
    
    /**
     * Releasing any key clears all four held flags; a step already under way still finishes its
     * cell and then stops.
     */
    public final void keyReleased(int keyCode) { 
        
        kR = false; kL = false; kU = false; kD = false; //reset keys
    } 

    /**
     * Painting also drives the game, since run requests it every cycle; game speed therefore
     * follows delay and painting time.
     */
    public final void paint(Graphics g) {
       
        g.drawImage(buf, 0, 0, Graphics.TOP | Graphics.LEFT);
        
        // Movement for both sprites, and the player's exit flag, is processed only while the
        // player stands on a non-empty cell.
        if(tilemap[row][col][0] > 0) { //only if a wall exists

          // A left step is blocked by a left wall in this cell (codes 2, 5, 7, 9) or a right wall
          // in the cell to the left (1, 6, 8, 9); col > 0 keeps col - 1 inside the array, and at
          // the edge the move ends as at a wall.
          if(moveLeft && col > 0) {

              allowLeft = true;

              switch(tilemap[row][col][1]) { //check player map
                  case 2: case 5: case 7: case 9: allowLeft = false; break;
              }

              switch(tilemap[row][col - 1][1]) { //check player_left map
                  case 1: case 6: case 8: case 9: allowLeft = false; break;
              }

              if(allowLeft) {
                // With speed 1, steps reaches 8 after eight paints; col then drops by one, and the
                // move stops unless the left key is still held.
                x -= speed; steps += speed;

                if(steps == cellSize)   { col--;  steps = 0; if(!kL) { moveLeft = false; allowLeft = false; }  }

              }
              else { moveLeft = false; steps = 0; }
          }
          else { moveLeft = false; allowLeft = false; }
          // The ghost is checked against its own cells with the same wall codes but reads the same
          // kL flag, so both sprites continue or stop together.
          if(moveLeft2 && col2 > 0) {

              gAllowLeft = true;

              switch(tilemap[row2][col2][1]) { //check ghost map
                  case 2: case 5: case 7: case 9: gAllowLeft = false; break;
              }

              switch(tilemap[row2][col2 - 1][1]) { //check ghost_left map
                  case 1: case 6: case 8: case 9: gAllowLeft = false; break;
              }

              if(gAllowLeft) {
                x2 -= speed; steps2 += speed;

                if(steps2 == cellSize)   { col2--;  steps2 = 0; if(!kL) { moveLeft2 = false; gAllowLeft = false; }  }

              }
              else { moveLeft2 = false; steps2 = 0; }
          }
          else { moveLeft2 = false; gAllowLeft = false; }

          // Mirror of the left check: a right wall here or a left wall in the next cell blocks it,
          // and col < 14 keeps col + 1 within the 15 columns; the edge ends the move too.
          if(moveRight && col < 14) {

              allowRight = true;

              switch(tilemap[row][col][1]) { //check player map
                  case 1: case 6: case 8: case 9: allowRight = false; break;
              }

              switch(tilemap[row][col + 1][1]) { //check player_right map
                  case 2: case 5: case 7: case 9: allowRight = false; break;
              }

              if(allowRight) {

                x += speed; steps += speed; 

                if(steps == cellSize) { col++; steps = 0; if(!kR) {  moveRight = false; allowRight = false; } }

              }
              else { moveRight = false; steps = 0; }
          }
          else { moveRight = false; allowRight = false; }
          if(moveRight2 && col2 < 14) {

              gAllowRight = true;

              switch(tilemap[row2][col2][1]) { //check ghost map
                  case 1: case 6: case 8: case 9: gAllowRight = false; break;
              }

              switch(tilemap[row2][col2 + 1][1]) { //check ghost_right map
                  case 2: case 5: case 7: case 9: gAllowRight = false; break;
              }

              if(gAllowRight) {

                x2 += speed; steps2 += speed; 

                if(steps2 == cellSize) { col2++; steps2 = 0; if(!kR) {  moveRight2 = false; gAllowRight = false; } }

              }
              else { moveRight2 = false; steps2 = 0; }
          }
          else { moveRight2 = false; gAllowRight = false; }

          // Up is blocked by a top wall here (3, 6, 7, 10) or a bottom wall in the cell above (4,
          // 5, 8, 10); row > 0 keeps row - 1 in range, and the edge ends the move.
          if(moveUp && row > 0) {

              allowUp = true;

              switch(tilemap[row][col][1]) { //check player map
                  case 3: case 6: case 7: case 10: allowUp = false; break;
              }

              switch(tilemap[row - 1][col][1]) { //check player_up map
                  case 4: case 5: case 8: case 10: allowUp = false; break;
              }

              if(allowUp) { 
                y -= speed; steps += speed;

                if(steps == cellSize) { row--; steps = 0; if(!kU) {  moveUp = false; allowUp = false; } }

              }
              else { moveUp = false; steps = 0; }
          }
          else { moveUp = false; allowUp = false; }
          if(moveUp2 && row2 > 0) {

              gAllowUp = true;

              switch(tilemap[row2][col2][1]) { //check ghost map
                  case 3: case 6: case 7: case 10: gAllowUp = false; break;
              }

              switch(tilemap[row2 - 1][col2][1]) { //check ghost_up map
                  case 4: case 5: case 8: case 10: gAllowUp = false; break;
              }

              if(gAllowUp) { 
                y2 -= speed; steps2 += speed;

                if(steps2 == cellSize) { row2--; steps2 = 0; if(!kU) {  moveUp2 = false; gAllowUp = false; } }

              }
              else { moveUp2 = false; steps2 = 0; }
          }
          else { moveUp2 = false; gAllowUp = false; }


          // Down mirrors up, and row < 7 keeps row + 1 within the 8 rows; the edge ends the move.
          if(moveDown && row < 7) {

              allowDown = true;

              switch(tilemap[row][col][1]) { //check player map
                  case 4: case 8: case 5: case 10: allowDown = false; break;
              }

              switch(tilemap[row + 1][col][1]) { //check player_down map
                  case 3: case 6: case 7: case 10: allowDown = false; break;
              }

              if(allowDown) { 
                y += speed; steps += speed; 

                if(steps == cellSize) { row++; steps = 0; if(!kD) {  moveDown = false; allowDown = false; } }

              }
              else { moveDown = false; steps = 0; }
          }
          else { moveDown = false; allowDown = false; }
          if(moveDown2 && row2 < 7) {

              gAllowDown = true;

              switch(tilemap[row2][col2][1]) { //check ghost map
                  case 4: case 8: case 5: case 10: gAllowDown = false; break;
              }

              switch(tilemap[row2 + 1][col2][1]) { //check ghost_down map
                  case 3: case 6: case 7: case 10: gAllowDown = false; break;
              }

              if(gAllowDown) { 
                y2 += speed; steps2 += speed; 

                if(steps2 == cellSize) { row2++; steps2 = 0; if(!kD) {  moveDown2 = false; gAllowDown = false; } }

              }
              else { moveDown2 = false; steps2 = 0; }
          }
          else { moveDown2 = false; gAllowDown = false; }

        if(tilemap[row][col][0] == 3) exit = true;
        else exit = false;
     }  

     // The ghost's exit is kind 5; unlike the player's, it is rechecked on every paint.
     if(tilemap[row2][col2][0] == 5) exit2 = true;
     else exit2 = false;

     // On an empty cell the sprite shows frames 1 to 3, one per paint, then resetState returns
     // both sprites to their starts; the vibration fires once per fall because only resetState
     // clears vibrated.
     if(tilemap[row][col][0] == 0) {
            switch(frame) {
                case 0: frame = 1; if(vibrationOn && !vibrated) { try {  Mazeness.display.vibrate(250); }
                                                                  catch(Exception e) { } vibrated = true; } break;
                case 1: frame = 2; break;
                case 2: frame = 3; break;
                case 3: resetState(); break;
            }
        }
        // A ghost fall resets both sprites, exactly as a player fall does.
        if(tilemap[row2][col2][0] == 0) {
            switch(frame2) {
                case 0: frame2 = 1; if(vibrationOn && !vibrated) { try { Mazeness.display.vibrate(250); } 
                                                                   catch(Exception e) { } vibrated = true; } break;
                case 1: frame2 = 2; break;
                case 2: frame2 = 3; break;
                case 3: resetState(); break;
            }
        }
        // Top indicators show g_menu[1] while that sprite is on its exit and g_menu[0] otherwise.
        if(!exit)  g.drawImage(g_menu[0], 31, 44, Graphics.TOP | Graphics.LEFT );
        else  g.drawImage(g_menu[1], 31, 44, Graphics.TOP | Graphics.LEFT );
        if(!exit2)  g.drawImage(g_menu[0], 86, 44, Graphics.TOP | Graphics.LEFT );
        else  g.drawImage(g_menu[1], 86, 44, Graphics.TOP | Graphics.LEFT );
        
        // Sprites are drawn after the background copy so they appear over the maze.
        g.drawImage(player[frame], x, y, Graphics.TOP | Graphics.LEFT );
        g.drawImage(ghost[frame2], x2, y2, Graphics.TOP | Graphics.LEFT );
        
        // Both sprites must be on their exits during the same paint; the level then advances,
        // wrapping from 11 to 0, and winning is set so that drawLevel starts the music.
        if(exit && exit2) { 
            if(level < 11) level++;
            else level = 0;
            winning = true; 
            drawLevel();           
        }
    }
    
    /**
     * Stores the menu's settings and music player, draws the chosen level and starts the repaint
     * thread on the first call; later calls keep that one thread, so the pace stays the same.
     */
    public final void startLevel(int level, boolean vibrationOn, boolean musicOn, Player musicPlayer) {
        this.level = level;
        this.vibrationOn = vibrationOn;
        this.musicOn = musicOn;
        this.musicPlayer = musicPlayer;
        drawLevel();
        
        if(th == null) {
            try  {
                th = new Thread(this);
                th.start();
            }  
            catch(Exception e)  { }
        }
    }
    
    /**
     * Rebuilds the off-screen background for the current level: backdrop, level number, maze from
     * the level resource and bottom labels. It also sets both sprites' start cells from the level
     * data and puts them there.
     */
    private void drawLevel() {
        bg.drawImage(g_menu[4], 0, 0, Graphics.TOP | Graphics.LEFT );
        
        String file = "";
        
        // The number shown is level + 1; two-digit numbers draw digits at x 57 and 64, so level 10
        // draws 1 and 1 for 11.
        switch(level) {
            case 0: file = "/m_1.aga"; 
                    bg.drawImage(nums[1], 60, 137, Graphics.TOP | Graphics.LEFT ); break;
            case 1: file = "/m_2.aga"; 
                    bg.drawImage(nums[2], 60, 137, Graphics.TOP | Graphics.LEFT ); break;
            case 2: file = "/m_3.aga"; 
                    bg.drawImage(nums[3], 60, 137, Graphics.TOP | Graphics.LEFT ); break;
            case 3: file = "/m_4.aga"; 
                    bg.drawImage(nums[4], 60, 137, Graphics.TOP | Graphics.LEFT ); break;
            case 4: file = "/m_5.aga"; 
                    bg.drawImage(nums[5], 60, 137, Graphics.TOP | Graphics.LEFT ); break;
            case 5: file = "/m_6.aga"; 
                    bg.drawImage(nums[6], 60, 137, Graphics.TOP | Graphics.LEFT ); break;
            case 6: file = "/m_7.aga"; 
                    bg.drawImage(nums[7], 60, 137, Graphics.TOP | Graphics.LEFT ); break;
            case 7: file = "/m_8.aga"; 
                    bg.drawImage(nums[8], 60, 137, Graphics.TOP | Graphics.LEFT ); break;
            case 8: file = "/m_9.aga"; 
                    bg.drawImage(nums[9], 60, 137, Graphics.TOP | Graphics.LEFT ); break;
            case 9: file = "/m_10.aga"; 
                    bg.drawImage(nums[1], 57, 137, Graphics.TOP | Graphics.LEFT ); 
                    bg.drawImage(nums[0], 64, 137, Graphics.TOP | Graphics.LEFT ); break;
            case 10: file = "/m_11.aga"; 
                    bg.drawImage(nums[1], 57, 137, Graphics.TOP | Graphics.LEFT ); 
                    bg.drawImage(nums[1], 64, 137, Graphics.TOP | Graphics.LEFT ); break;
            case 11: file = "/m_12.aga"; 
                    bg.drawImage(nums[1], 57, 137, Graphics.TOP | Graphics.LEFT );  
                    bg.drawImage(nums[2], 64, 137, Graphics.TOP | Graphics.LEFT ); break;
        }
        
        // The level resource is read row by row, then column by column, two bytes per cell (kind,
        // then wall code), 240 bytes in all. A shorter file throws on the index, and the catch
        // logs it; cells not yet rewritten keep the previous level's values.
        try {
            int ch;
            InputStream is = this.getClass().getResourceAsStream(file);    
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
   
            while ((ch=is.read()) != -1)  { bos.write(ch);  }
            is.close();
            
            byte[] levelData = bos.toByteArray(); 
            
            int c = 0;

            for(int i = 0; i < 8; ++i) {
                for(int j = 0; j < 15; ++j) {
                    for(int k = 0; k < 2; ++k) {
		        // Each byte widens to int with its sign; the kinds and wall codes checked
		        // elsewhere go no higher than 10.
		        tilemap[i][j][k] = levelData[c]; c++;
                    }
                }
            }
            
            System.gc();
        }
        catch(Exception caughtException) { System.out.println("Error reading binary file"); }       
        
                // Walks the grid, drawing each non-empty cell at (rectX, rectY), which advance 8
                // pixels per column and per row from (4, 64). For example, row 2, column 3 lands
                // at (28, 80), the same place resetState's formula gives.
                for(int tileRow = 0; tileRow < 8; ++tileRow) {
                    for(int tileCol = 0; tileCol < 15; ++tileCol) {    
                        if(tilemap[tileRow][tileCol][0] > 0) {
                            bg.drawImage(tiles[0], rectX, rectY, Graphics.TOP | Graphics.LEFT );
                            switch(tilemap[tileRow][tileCol][0]) {
                                // Sprite pixel position and start cell come from the kind 2 and
                                // kind 4 cells; a level without one keeps the previous values.
                                case 2: x = rectX; y = rectY; col = tileCol;  row = tileRow;
                                        col_start = tileCol; row_start = tileRow; break; //player
                                case 3: bg.drawImage(tiles[3], rectX, rectY, Graphics.TOP | Graphics.LEFT); break; //player exit
                                case 4: x2 = rectX; y2 = rectY; col2 = tileCol; row2 = tileRow;
                                        col2_start = tileCol; row2_start = tileRow; break; //ghost
                                case 5: bg.drawImage(tiles[3], rectX, rectY, Graphics.TOP | Graphics.LEFT); break; //ghost exit
                            }
                            // Vertical pieces go at the cell's left edge, or 7 pixels in for the
                            // right edge; horizontal pieces go at the top, or 7 pixels down for
                            // the bottom. Combined codes draw two pieces.
                            switch(tilemap[tileRow][tileCol][1]) {
                                case 1: bg.drawImage(tiles[1], rectX + 7, rectY + 1, Graphics.TOP | Graphics.LEFT); break;
                                case 2: bg.drawImage(tiles[1], rectX, rectY + 1, Graphics.TOP | Graphics.LEFT); break;
                                case 3: bg.drawImage(tiles[2], rectX + 1, rectY, Graphics.TOP | Graphics.LEFT); break;
                                case 4: bg.drawImage(tiles[2], rectX + 1, rectY + 7, Graphics.TOP | Graphics.LEFT); break;
                                case 5: bg.drawImage(tiles[2], rectX + 1, rectY + 7, Graphics.TOP | Graphics.LEFT);
                                        bg.drawImage(tiles[1], rectX, rectY + 1, Graphics.TOP | Graphics.LEFT); break;

                                case 6: bg.drawImage(tiles[2], rectX + 1, rectY, Graphics.TOP | Graphics.LEFT);
                                        bg.drawImage(tiles[1], rectX + 7, rectY + 1, Graphics.TOP | Graphics.LEFT); break;

                                case 8: bg.drawImage(tiles[2], rectX + 1, rectY + 7, Graphics.TOP | Graphics.LEFT);
                                        bg.drawImage(tiles[1], rectX + 7, rectY + 1, Graphics.TOP | Graphics.LEFT); break;
                                case 7: bg.drawImage(tiles[2], rectX + 1, rectY, Graphics.TOP | Graphics.LEFT);
                                        bg.drawImage(tiles[1], rectX, rectY + 1, Graphics.TOP | Graphics.LEFT); break;
                                case 9: bg.drawImage(tiles[1], rectX, rectY + 1, Graphics.TOP | Graphics.LEFT);
                                        bg.drawImage(tiles[1], rectX + 7, rectY + 1, Graphics.TOP | Graphics.LEFT); break;
                                case 10: bg.drawImage(tiles[2], rectX + 1, rectY + 7, Graphics.TOP | Graphics.LEFT);
                                         bg.drawImage(tiles[2], rectX + 1, rectY, Graphics.TOP | Graphics.LEFT);

                            }
                        }
                        rectX += cellSize;
                    }
                    rectY += cellSize;
                    rectX = 4;
                }
               // Restores the origin so the next call, and the arithmetic in resetState, both
               // start from (4, 64).
               rectX = 4; rectY = 64; 
               // A step, held key or fall left over from before (key 0, star or pound pressed
               // mid-step) would carry on from the new start cells and leave the sprites off the
               // grid, so both start standing still.
               resetState();
        
        bg.drawImage(g_menu[2], 30, 148, Graphics.TOP | Graphics.LEFT );
        bg.drawImage(g_menu[3], 94, 148, Graphics.TOP | Graphics.LEFT );
         
        // Draws the label glyph by glyph; every matched character, the space included, moves
        // labelX right by 6, so the nine characters span x 38 to 92.
        String label = "* level #";
        
        int labelX = 38;
        for(int m = 0; m < label.length(); m++) {
            char letter;
            letter = label.charAt(m);
            
            for(int n = 0; n < charset.length(); n++)   {
                if(letter == charset.charAt(n))  {
                    if(letter != ' ') bg.drawImage(fonts[n], labelX, 148, Graphics.TOP | Graphics.LEFT );
                    labelX += 6;
                }
            }
        }

        // Music restarts only for a level reached by winning, and only if music is on and a player
        // was supplied; winning is then cleared, so star, pound and a new start leave it alone.
        if(musicOn)    {
        if(winning) {
            
            if(musicPlayer != null) {
                try { musicPlayer.start();  }
                catch(Exception e)  { }
            }
        } 
        }
        winning = false;
        
        // Re-enables level switching with star and pound.
        levelReady = true;
    }
    
    /**
     * Puts both sprites back on their start cells, at pixel origin (4, 64) plus 8 pixels per cell,
     * stops all motion and clears the fall and exit state; tilemap and level are kept.
     */
    private void resetState() {    
        
        col = col_start; row = row_start; x = col_start * cellSize + 4; y = row_start * cellSize + 64; frame = 0; steps = 0;
        col2 = col2_start; row2 = row2_start; x2 = col2_start * cellSize + 4; y2 = row2_start * cellSize + 64; frame2 = 0; steps2 = 0;
        moveUp = false; moveDown = false; moveLeft = false; moveRight = false; 
        moveUp2 = false; moveDown2 = false; moveLeft2 = false; moveRight2 = false;
        kR = false; kL = false; kU = false; kD = false; 
        allowRight = false; allowLeft = false; allowUp = false; allowDown = false;
        gAllowLeft = false; gAllowRight = false; gAllowUp = false; gAllowDown = false;
        vibrated = false; exit = false; exit2 = false;
    }
  
    /**
     * Requests a full repaint every delay milliseconds while running is true; because the game
     * advances inside paint, this loop is its clock, and any exception, including an interrupted
     * sleep, ends it.
     */
    public final void run() {
       
         try
          {
            while(running) {
                repaint(0, 0, w, h);
                Thread.sleep(delay);
            }
        }
        catch(Exception e)  { }
        
    }
}
