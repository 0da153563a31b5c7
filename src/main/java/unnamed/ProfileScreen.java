/*
 * Shows a centred panel of profile rows over the screen that was current when it opened. The
 * constructor builds the Forget and Back buttons, fills the rows from the saved credentials, then
 * enters over Game.currentScreen. Forget deletes the credentials store and rebuilds the rows; Back
 * closes.
 */
package unnamed;

/**
 * The player profile: the account saved on this phone (name, whether a password is stored) and
 * the save version. Opens over the current screen; Back returns there, Forget removes the saved
 * login.
 */
public final class ProfileScreen extends BaseScreen {
    private static final int BACK = 0;
    private static final int FORGET = 1;
    private String[] lines;

    public ProfileScreen() {
        focused = new Button(Assets.profileForgetLabel, FORGET, this);
        altFocus = new Button(Assets.backLabel, BACK, this);
        readProfile();
        enter(Game.currentScreen);
    }

    /**
     * The rows are the name, password state and version when Credentials.prepare succeeds,
     * otherwise two rows; paint sizes the panel from their count.
     */
    private void readProfile() {
        if (Credentials.prepare()) {
            lines = new String[] {
                Assets.profileNameLabel + Credentials.user.get(),
                Credentials.pass.get().length() > 0 ? Assets.profilePasswordSaved : Assets.profileNoPassword,
                Assets.profileVersionLabel + Game.saveVersion,
            };
        } else {
            lines = new String[] {Assets.profileEmpty, Assets.profileVersionLabel + Game.saveVersion};
        }
    }

    public final void onButtonAction(int id, int value) {
        if (id == FORGET) {
            MathUtil.delete(Credentials.STORE);
            // Rereading right after the delete keeps the shown rows in step with the store.
            readProfile();
        } else {
            close();
        }
        super.onButtonAction(id, value);
    }

    public final void update() {
        Backdrop.update();
    }

    public final void paint(Graphics g) {
        Game.resetOrigin(g);
        Backdrop.draw(g);
        // Capped at 200: a 240-pixel screen gives min(220, 200) = 200, while a 176-pixel one gives
        // 156.
        int width = Math.min(Game.screenWidth - 20, 200);
        int height = Game.margin + lines.length * Game.lineHeight + 12;
        int left = Game.centerX - width / 2;
        int top = Game.centerY - height / 2;
        Draw.panel(g, left, top, width, height, Assets.profileTitle);
        for (int i = 0; i < lines.length; i++) {
            FontLib.body.drawString(g, lines[i], left + 8, top + Game.margin + 4 + i * Game.lineHeight, 0);
        }
        super.paint(g);
    }
}
