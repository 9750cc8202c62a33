/*
 * Builds and shows modal AlertDialogs from one shared DialogUtils instance: tip dialogs with up to
 * three buttons, and option dialogs with a multi-choice or single-choice list. Each convenience
 * overload fills in defaults and then calls one of three core methods. The defaults are the
 * app_name string as title, two fixed button labels, or listeners that dismiss and forward to a
 * ResPonse. Each core method first calls checkDialog to drop any earlier dialog and get a fresh
 * builder, then configures that builder and passes it to setBuilder, which adds buttons, creates
 * and shows the dialog and stores it. dialogDissmiss and setViewSize act on that stored dialog, so
 * they affect only the most recently shown one.
 */
package zennezo.com.cn.manager.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import zennezo.com.cn.R;

public class DialogUtils {



        /**
         * Dialog most recently created by setBuilder; null until the first dialog is shown, and
         * cleared by checkDialog before the next one is built.
         */
        private AlertDialog dialog = null;
        /**
         * Builder for the dialog being configured; checkDialog replaces it before every new dialog
         * and setBuilder reads it.
         */
        private AlertDialog.Builder builder = null;
        /**
         * Shared instance handed out by getIntance.
         */
        private  static  DialogUtils intance;
        EditText editText;

        /**
         * Creates the instance on the first call and returns that same object afterwards, so all
         * callers share its dialog and builder fields.
         */
        public static DialogUtils getIntance() {
            if (intance == null) {
                intance = new DialogUtils();
            }
            return intance;

        }

        /**
         * Must run before a dialog is configured. It closes any dialog still on screen and always
         * installs a new builder bound to the given context. Skipping it would reuse the previous
         * builder with its old title, view and buttons.
         */
        private void checkDialog(Context context) {
            if (this.dialog == null) {
                this.builder = new AlertDialog.Builder(context);
            } else {
                if (this.dialog.isShowing()) {
                    this.dialog.dismiss();
                }
                this.dialog = null;
                this.builder = new AlertDialog.Builder(context);
            }
        }

        /**
         * Core tip dialog. buttons[i] is paired with listeners[i], so listeners needs at least as
         * many entries as the labels used. On API 21 and later the message goes into a padded
         * TextView with 18sp text and the translucent_black color. Older platforms use the
         * builder's built-in message area.
         */
        public void openTipDialog(Context context, String title, String message, String[] buttons, DialogInterface.OnClickListener[] listeners) {
            checkDialog(context);
            if (Build.VERSION.SDK_INT >= 21) {
                TextView titleView = new TextView(context);
                titleView.setText(title);
                titleView.setPadding(10, 30, 10, 30);
                titleView.setGravity(Gravity.CENTER);
                titleView.setTextColor(context.getResources().getColor(R.color.blue_text));
                titleView.setTextSize(23.0F);
                TextView messageView = new TextView(context);
                // The surrounding newlines put an empty line above and below the text.
                messageView.setText("\n" + message + "\n");
                messageView.setPadding(10, 10, 10, 10);
                messageView.setGravity(Gravity.CENTER);
                messageView.setTextSize(18.0F);
                messageView.setTextColor(context.getResources().getColor(R.color.translucent_black));
                if (title != null) {
                    title.trim().equals("");
                }
                // A null or blank message attaches no view, so the dialog then shows only its
                // title and buttons. For example "  " trims to "" and is skipped.
                if ((message != null) && (!message.trim().equals(""))) {
                    this.builder.setView(messageView);
                }
                setBuilder(title, buttons, listeners);
            } else {
                // On older platforms the message is set directly, padded by the same leading and
                // trailing newlines; a null message sets none, as on newer platforms.
                if (message != null)
                    this.builder.setMessage("\n" + message + "\n");
                setBuilder(title, buttons, listeners);
            }
        }

        /**
         * Two-button variant: the first default label runs the caller's listener and the second
         * only dismisses the dialog.
         */
        public void openTipDialog(Context context, String title, String message, DialogInterface.OnClickListener listener) {
            String[] buttons = new String[2];
            buttons[0] = "确定";
            buttons[1] = "取消";
            DialogInterface.OnClickListener[] listeners = new DialogInterface.OnClickListener[2];
            listeners[0] = listener;
            listeners[1] = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    DialogUtils.this.dialogDissmiss();
                }
            };
            openTipDialog(context, title, message, buttons, listeners);
        }

        /**
         * One-button variant whose only button just dismisses the dialog.
         */
        public void openTipDialog(Context context, String title, String message) {
            String[] buttons = new String[1];
            buttons[0] = "确定";
            DialogInterface.OnClickListener[] listeners = new DialogInterface.OnClickListener[1];
            listeners[0] = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    DialogUtils.this.dialogDissmiss();
                }
            };
            openTipDialog(context, title, message, buttons, listeners);
        }

        /**
         * Same as the one-button variant, but the title comes from the app_name string resource.
         */
        public void openTipDialog(Context context, String message) {
            String title = context.getResources().getString(R.string.app_name);
            String[] buttons = new String[1];
            buttons[0] = "确定";
            DialogInterface.OnClickListener[] listeners = new DialogInterface.OnClickListener[1];
            listeners[0] = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    DialogUtils.this.dialogDissmiss();
                }
            };
            openTipDialog(context, title, message, buttons, listeners);
        }

        /**
         * The first button dismisses and then calls doSuccessThing(null); the second dismisses and
         * then calls doErrorThing(null). Only two listeners exist, so buttons may hold at most two
         * labels. resPonse must be non-null because neither listener checks it.
         */
        public void openTipDialog(Context context, String title, String message, String[] buttons, final ResPonse resPonse) {
            DialogInterface.OnClickListener[] listeners = new DialogInterface.OnClickListener[2];
            listeners[0] = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    DialogUtils.this.dialogDissmiss();
                    resPonse.doSuccessThing(null);
                }
            };
            listeners[1] = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    DialogUtils.this.dialogDissmiss();
                    resPonse.doErrorThing(null);
                }
            };
            openTipDialog(context, title, message, buttons, listeners);
        }

        /**
         * Delegates with the app_name resource as the title.
         */
        public void openTipDialog(Context context, String message, String[] buttons, ResPonse resPonse) {
            openTipDialog(context, context.getResources().getString(R.string.app_name), message, buttons, resPonse);
        }

        /**
         * Uses the two default labels and the app_name title; the ResPonse gets success for the
         * first button and error for the second.
         */
        public void openTipDialog(Context context, String message, ResPonse resPonse) {
            String[] buttons = new String[2];
            buttons[0] = "确定";
            buttons[1] = "取消";
            openTipDialog(context, message, buttons, resPonse);
        }

        /**
         * Uses the two default labels with a caller-supplied title.
         */
        public void openTipDialog(Context context, String title, String message, ResPonse resPonse) {
            String[] buttons = new String[2];
            buttons[0] = "确定";
            buttons[1] = "取消";
            openTipDialog(context, title, message, buttons, resPonse);
        }

        /**
         * Caller listener on the first button, plain dismissal on the second; buttons may hold at
         * most two labels because only two listeners are built.
         */
        public void openTipDialog(Context context, String title, String message, String[] buttons, DialogInterface.OnClickListener listener) {
            DialogInterface.OnClickListener[] listeners = new DialogInterface.OnClickListener[2];
            listeners[0] = listener;
            listeners[1] = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    DialogUtils.this.dialogDissmiss();
                }
            };
            openTipDialog(context, title, message, buttons, listeners);
        }


        /**
         * Final step shared by every dialog, and it needs checkDialog to have set builder first.
         * Labels map by position: index 0 becomes the positive button, index 1 the negative one
         * and index 2 the neutral one, each with the listener at the same index. An empty buttons
         * array adds no buttons.
         */
        private void setBuilder(String title, String[] buttons, DialogInterface.OnClickListener[] listeners) {

            builder.setTitle(title);
            if (buttons.length > 0) {
                builder.setPositiveButton(buttons[0], listeners[0]);
            }
            if (buttons.length > 1) {
                builder.setNegativeButton(buttons[1], listeners[1]);
            }
            if (buttons.length > 2) {
                builder.setNeutralButton(buttons[2], listeners[2]);
            }

            // The back key and taps outside cannot close the dialog, so it closes only through a
            // button or dialogDissmiss. With no buttons at all, only dialogDissmiss can close it.
            builder.setCancelable(false);
            // Keeping the created dialog lets dialogDissmiss, setViewSize and the next checkDialog
            // reach it.
            dialog = builder.create();
            dialog.show();
        }


        // 列表类的弹出框
        public void openOptionsDialog(Context context, String title, String[] items, int checkedItem, DialogInterface.OnMultiChoiceClickListener itemListener, String[] buttons, DialogInterface.OnClickListener[] listeners) {
            // Multi-choice list. checkedItems starts all false with only checkedItem set, so
            // checkedItem must lie within 0..items.length-1. For example, three items with
            // checkedItem 1 gives [false, true, false]. Toggles go to itemListener, and the bottom
            // buttons go through setBuilder as in the tip dialog.
            checkDialog(context);
            boolean[] checkedItems = new boolean[items.length];
            checkedItems[checkedItem] = true;
            builder.setMultiChoiceItems(items, checkedItems, itemListener);
            setBuilder(title, buttons, listeners);
        }

        /**
         * ResPonse variant for the multi-choice list. Unlike the tip-dialog version it accepts a
         * null resPonse, in which case both buttons only dismiss.
         */
        public void openOptionsDialog(final Context context, String title, String[] items, int checkedItem, DialogInterface.OnMultiChoiceClickListener itemListener, String[] buttons, final ResPonse resPonse) {
            DialogInterface.OnClickListener[] listeners = new DialogInterface.OnClickListener[2];
            listeners[0] = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    DialogUtils.this.dialogDissmiss();
                    if (resPonse != null) {
                        resPonse.doSuccessThing(null);
                    }
                }
            };
            listeners[1] = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    DialogUtils.this.dialogDissmiss();
                    if (resPonse != null) {
                        resPonse.doErrorThing(null);
                    }
                }
            };
            openOptionsDialog(context, title, items, checkedItem, itemListener, buttons, listeners);
        }

        /**
         * Uses the two default labels with a caller-supplied title.
         */
        public void openOptionsDialog(Context context, String title, String[] items, int checkedItem, DialogInterface.OnMultiChoiceClickListener itemListener, ResPonse resPonse) {
            String[] buttons = new String[2];
            buttons[0] = "确定";
            buttons[1] = "取消";
            openOptionsDialog(context, title, items, checkedItem, itemListener, buttons, resPonse);
        }

        /**
         * Uses the app_name resource as the title.
         */
        public void openOptionsDialog(Context context, String[] items, int checkedItem, DialogInterface.OnMultiChoiceClickListener itemListener, ResPonse resPonse) {
            openOptionsDialog(context, context.getResources().getString(R.string.app_name), items, checkedItem, itemListener, resPonse);
        }

        /**
         * Does nothing when no dialog has been created yet or when it is no longer showing.
         */
        public void dialogDissmiss() {
            if ((this.dialog != null) && (this.dialog.isShowing())) {
                this.dialog.dismiss();
            }
        }

        /**
         * Needs a dialog already created by setBuilder, since it reads dialog.getWindow(). Sizes
         * come from the activity's default display: on a 1080x1920 screen the height becomes
         * (int)(1920*0.3)=576 and the width (int)(1080*0.5)=540. Both are written into the
         * window's attribute object, which is then applied to the window.
         */
        public void setViewSize(Activity context) {
            Display display = context.getWindowManager().getDefaultDisplay();
            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();  //取得对话框属性集
            params.height = (int) (display.getHeight() * 0.3);  //设置对话框的高度为手机屏幕高度的0.3
            params.width = (int) (display.getWidth() * 0.5);
            dialog.getWindow().setAttributes(params);
        }
        /**
         * Single-choice list: checkedItem marks the preselected row and itemListener receives row
         * taps, while the bottom buttons go through setBuilder.
         */
        public void openOptionsDialog(Context context, String title, String[] items, int checkedItem, DialogInterface.OnClickListener itemListener, String[] buttons, DialogInterface.OnClickListener[] listeners) {
            checkDialog(context);
            builder.setSingleChoiceItems(items, checkedItem, itemListener);
            setBuilder(title, buttons, listeners);
        }

        /**
         * ResPonse variant for the single-choice list; a null resPonse leaves both buttons as
         * plain dismissals.
         */
        public void openOptionsDialog(final Context context, String title, String[] items, int checkedItem, DialogInterface.OnClickListener itemListener, String[] buttons, final ResPonse resPonse) {
            DialogInterface.OnClickListener[] listeners = new DialogInterface.OnClickListener[2];
            listeners[0] = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    DialogUtils.this.dialogDissmiss();
                    if (resPonse != null) {
                        resPonse.doSuccessThing(null);
                    }
                }
            };
            listeners[1] = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    DialogUtils.this.dialogDissmiss();
                    if (resPonse != null) {
                        resPonse.doErrorThing(null);
                    }
                }
            };
            openOptionsDialog(context, title, items, checkedItem, itemListener, buttons, listeners);
        }

        /**
         * Uses the two default labels with a caller-supplied title.
         */
        public void openOptionsDialog(Context context, String title, String[] items, int checkedItem, DialogInterface.OnClickListener itemListener, ResPonse resPonse) {
            String[] buttons = new String[2];
            buttons[0] = "确定";
            buttons[1] = "取消";
            openOptionsDialog(context, title, items, checkedItem, itemListener, buttons, resPonse);
        }

        /**
         * Uses the app_name resource as the title.
         */
        public void openOptionsDialog(Context context, String[] items, int checkedItem, DialogInterface.OnClickListener itemListener, ResPonse resPonse) {
            openOptionsDialog(context, context.getResources().getString(R.string.app_name), items, checkedItem, itemListener, resPonse);
        }

    }
