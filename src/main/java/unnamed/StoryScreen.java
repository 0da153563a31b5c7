package unnamed;

// 서사 화면
public final class StoryScreen extends BaseScreen{

	private String[] lines;
	private int scrollLimit;
	private int scrollOffset;
	private int pageIndex = 0;
	private int scrollSpeed;
	private TypingPanel typingPanel = new TypingPanel();
	// 페이지별 표시 방식 (0이면 스크롤, 그 외에는 타이핑)
	private static int[] rowCounts = null;
	private Button bannerSprite;

	@Override
	public final void handleKeys(){
		// Key 5 skips the rest of the story while a page scrolls (a typed page takes its release
		// below). Moving pageIndex past the last page makes showNextPage leave for the game screen.
		if (Game.keys[5] && this.typingPanel.content == null){
			this.pageIndex = StoryScreen.rowCounts.length;
			this.showNextPage();
			Game.consumeKey(5);
		}
		// The base update, including the skip button, runs only while a typed page is showing.
		if (this.typingPanel.content != null){
			// A typed page advances on key release, and only once all its text is shown. content
			// is cleared first so paint stops drawing the panel.
			if (Game.keyReleased[5] && this.typingPanel.isCompleted()){
				this.typingPanel.content = null;
				this.showNextPage();
				Game.clearKeyReleased(5);
			}
			super.handleKeys();
		}
	}

	@Override
	public final void onButtonAction(int eventType, int eventValue){
		switch (eventType){
			// -1 is the event id given to the skip button in showNextPage.
			case -1:
				this.pageIndex = StoryScreen.rowCounts.length;
				this.showNextPage();
				break;
		}
	}

	@Override
	public final void paint(final Graphics graphics){
		graphics.setColor(0);
		graphics.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
		// This is a 180-pixel band centred on centerY. Lines start at centerY+80, near its bottom
		// edge, and rise by scrollOffset.
		graphics.setClip(0, Game.centerY - 90, Game.screenWidth, 180);
		if (this.lines != null){
			for (int i = 0; i < this.lines.length; ++i){
				FontLib.body.drawString(graphics, this.lines[i], Game.centerX, Game.centerY + 80 + i * Game.lineHeight - this.scrollOffset, 2);
			}
		} else if (typingPanel.content != null){
			typingPanel.paint(graphics);
			Game.resetOrigin(graphics);
			graphics.drawImage(Assets.buttonImage, Game.centerX, Game.screenHeight - Game.softKeyBarHeight / 2 - 4, 3);
		}
		super.paint(graphics);
	}

	public final void update(){
		if (lines != null){
			scrollOffset += scrollSpeed;
			if (scrollOffset > scrollLimit){
				// lines is cleared before showNextPage so a following typed page gets painted.
				// scrollOffset is reset afterwards so the next scroll page starts at the bottom.
				lines = null;
				showNextPage();
				scrollOffset = 0;
			}
		} else if (this.typingPanel.content != null){
			this.typingPanel.update();
		}
	}

	public final void showNextPage(){
		if (this.bannerSprite == null){
			this.bannerSprite = new Button(Assets.buttonImage, -1, this);
			this.bannerSprite.icon = Assets.buttonImage;
			this.bannerSprite.place(Game.centerX, Game.screenHeight - Button.HEIGHT, null, this.bannerSprite.icon);
			this.activeButton = this.bannerSprite;
		}
		// Past the last page: go to the game screen and reset pageIndex so the story can run
		// again. rowCounts must already be set by initPageModes.
		if (this.pageIndex >= StoryScreen.rowCounts.length){
			GameScreen.getInstance().reset();
			BaseScreen.camera.y = Game.centerY;
			this.pageIndex = 0;
			if (ListenerTask.tasks != null){
				for (int i = 0; i < ListenerTask.tasks.size(); ++i){
					((ListenerTask) ListenerTask.tasks.get(i)).activate();
					GameScreen.playerUnit.actionState = 1;
				}
			}
			return;
		}
		int wrapWidth = 220;
		// On narrow screens, text wraps 10 pixels inside the screen width.
		if (wrapWidth > Game.screenWidth) wrapWidth = Game.screenWidth - 10;
		if (this.rowCounts[this.pageIndex/*Current Page*/] == 0){
			this.lines = FontLib.body.wrap(Assets.storyTexts[this.pageIndex/*Current Page*/], wrapWidth);
			// This is the offset at which the last line has left the top of the band. For example,
			// 5 lines at lineHeight 16 give 180 + 80 = 260, leaving the last line at centerY -
			// 116.
			this.scrollLimit = 180 + this.lines.length * Game.lineHeight;
			this.scrollSpeed = 1;
			// Pages under 4 lines scroll twice as fast.
			if (this.lines.length < 4) this.scrollSpeed = 2;
		} else{
			this.typingPanel.start(Assets.storyTexts[this.pageIndex/*Current Page*/], Game.centerX - wrapWidth / 2, Game.centerY, wrapWidth,
					FontLib.body);
		}
		// pageIndex names the page being set up and moves on only afterwards.
		++this.pageIndex;
	}

	public static void initPageModes(){
		// The array length is the page count. New arrays are all zero, so every page scrolls.
		// Assets.storyTexts needs at least that many entries.
		if (Config.shortStory){
			StoryScreen.rowCounts = new int[2];
		} else{
			StoryScreen.rowCounts = new int[3];
		}
	}
}
