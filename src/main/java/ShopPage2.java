/*
 * Shows a MenuModel as a shop list, reusing a prior page when one is passed to open. A model of
 * type GenericListDocument switches on image mode. In that mode, item texts beginning with
 * "<shopImageN>" or "<noImage>" pick per-item icons, and the marker is stripped when the text is
 * drawn. Other models get the default shop icon on every row. Selecting an item marks it and hands
 * its description, link and text to the TextInputHandler; the mark makes the next load of the same
 * model select that item again.
 */
import javax.microedition.lcdui.Image;

public final class ShopPage2 extends SelectionList {
    private MenuModel model = null;
    public TextInputHandler listener = null;
    private boolean shown = false;
    private boolean imageMode = false;
    private Image shopIcon = null;
    private Image shopIconAlt = null;
    private final IconWidget noImage = new IconWidget();

    public ShopPage2() {
        shopIcon = ImageCache
                .loadImage(((TitledDocument) SkinRegistry.getInstance().getResource("icon.shop")).title);
        shopIconAlt = ImageCache.loadImage(
                ((TitledDocument) SkinRegistry.getInstance().getResource("icon.shop.a")).title);
    }

    public static ShopPage2 open(MenuModel model, String path, TextInputHandler listener,
                                 Object previous) {
        if (previous instanceof ShopPage2) {
            ShopPage2 page;
            (page = (ShopPage2) previous).load(model, path, listener, true);
            return page;
        }
        ShopPage2 page;
        (page = new ShopPage2()).load(model, path, listener, true);
        return page;
    }

    public final String formatLabel(String s) {
        if (imageMode) {
            String s2;
            int prefixLength;
            if (s.startsWith("<shopImage")) {
                s2 = s;
                // The marker is taken to be exactly as long as "<shopImageN>", that is, one
                // character between "<shopImage" and '>'.
                prefixLength = "<shopImageN>".length();
                s = s2.substring(prefixLength);
            } else if (s.startsWith("<noImage>")) {
                s2 = s;
                prefixLength = "<noImage>".length();
                s = s2.substring(prefixLength);
            }
            return StreamUtil.convertBrToNewlines(s);
        }
        return super.formatLabel(s);
    }

    private IconWidget[] getLayout() {
        ListItem[] items;
        IconWidget[] result = new IconWidget[(items = ((MenuModel) model).items).length];
        for (int i = 0; i < items.length; i++) {
            String s;
            if ((s = items[i].text).startsWith("<shopImage")) {
                // For "<shopImage3>" this keeps "shopImage3" and loads "/shopImage3.png", with
                // "/shopImage3s.png" as the selected image. Items with neither marker stay null
                // and later get the default icon.
                s = s.substring(1, "<shopImageN>".length() - 1);
                result[i] = new IconWidget(ImageCache.loadImage('/' + s + ".png"));
                ((IconWidget) result[i]).selectedImage = ImageCache.loadImage('/' + s + "s.png");
            } else if (s.startsWith("<noImage>")) {
                // The single shared noImage instance acts as a marker, and load replaces it before
                // the array is shown.
                result[i] = noImage;
            }
        }

        return result;
    }

    private void load(MenuModel model, String s, TextInputHandler textInputHandler, boolean b) {
        this.model = model;
        listener = textInputHandler;
        IconWidget[] layoutData;
        layoutData = null;
        if (model instanceof GenericListDocument) {
            imageMode = true;
            layoutData = this.getLayout();
        } else {
            imageMode = false;
        }

        super.init((ProductDescriptor) SkinRegistry.getInstance().getResource("page.shop"),
                model.items, s, null);
        this.setEnabled(true);
        boolean b2 = true;
        ListItem[] items;
        int n = (items = model.items).length;
        // -3 means there is no item to preselect. The last marked item wins, and item 0 also
        // qualifies when it has a description.
        int n2 = -3;
        for (int i = 0; i < n; ++i) {
            if (items[i].marked || (i == 0 && items[i].description != null && items[i].description
                    .length() > 0)) {
                n2 = i;
            }

            // Only items before the last one count towards b2, so an unformatted last item alone
            // does not add icons outside image mode.
            if (i < n - 1) {
                b2 &= items[i].formatted;
            }
        }

        // Icons are built when some item is unformatted or image mode is on. Any exception here
        // leaves the list without icons rather than failing the load.
        if (!b2 || this.imageMode) {
            try {
                IconWidget[] subItems = new IconWidget[n = items.length];

                for (int i = 0; i < subItems.length; ++i) {
                    boolean b3;
                    if (layoutData == null) {
                        subItems[i] = new IconWidget(this.shopIcon);
                        subItems[i].selectedImage = this.shopIconAlt;
                    } else {
                        subItems[i] = layoutData[i];
                    }

                    if (!this.imageMode) {
                        if (items[i].text == null || items[i].text.length() == 0) {
                            subItems[i].hidden = true;
                        }
                    } else {
                        // b3 is true only for an icon loaded from a "<shopImageN>" marker.
                        b3 = subItems[i] != null && subItems[i] != this.noImage;

                        if (!b3) {
                            final boolean b4 = subItems[i] == this.noImage;
                            subItems[i] = new IconWidget(this.shopIcon);
                            subItems[i].selectedImage = this.shopIconAlt;
                            if (b4) {
                                subItems[i].hidden = true;
                            }
                        }

                        if (items[i].description != null && items[i].description.length() != 0) {
                            if (((MenuCanvas) this).items[i] instanceof TextItem) {
                                ((TextItem) ((MenuCanvas) this).items[i]).underlined = true;
                            }
                        } else {
                            // Rows without a description are disabled, and they keep their icon
                            // only if it was a loaded image.
                            subItems[i].hidden = !b3;
                            ((Widget) ((MenuCanvas) this).items[i]).enabled = false;
                        }
                    }
                }

                super.setSubItems(subItems);
            } catch (Exception ignored) {
            }
        }

        if (n2 != -3) {
            super.selectById(n2, false);
        }

        // The shown flag keeps a reused page from getting a second controller when open passes it
        // back in.
        if (b && !this.shown) {
            this.shown = true;
            super.setHandler(new ShopMenuController(this, this.listener));
        }
    }

    public final void onRight() {
        if (!((MenuCanvas) this).enabled) {
            return;
        }

        final ListItem[] items = ((MenuModel) this.model).items;
        // Only one item stays marked, and load uses that mark to reselect it.
        for (int i = 0; i < items.length; ++i) {
            items[i].marked = false;
        }
        if (super.getCurrentId() >= 0 && super.getCurrentId() < items.length) {
            ListItem listItem;
            (listItem = items[super.getCurrentId()]).marked = true;
            final String description;
            if ((description = listItem.description) != null
                    && description.length() > 0) {
                // Rows with an empty description only get marked; nothing is submitted.
                this.listener.onSubmit(listItem.description, listItem.link, listItem.text);
            }
        }
    }

    public final void onFire() {
        this.onRight();
    }

    public final void onLeft() {
        if (!((MenuCanvas) this).enabled) {
            return;
        }

        if (this.listener.isValid()) {
            this.listener.getLayout();
        }
    }

    public final void relayout() {
        super.relayout();

        if (this.imageMode && super.subItems != null) {
            for (int i = 0; i < super.subItems.length; ++i) {
                // For a hidden icon, the row's hit area is moved to start at the icon's left edge,
                // so the row covers the empty icon slot.
                if (((IconWidget) super.subItems[i]).hidden) {
                    ((Rect) ((MenuCanvas) this).items[i].hitArea).left = ((Rect) super.subItems[i].hitArea).left;
                }
            }
        }
    }

    public final void keyPressed(int n) {
        // Every key press first calls onResume on the platform instance and is then handled as
        // usual.
        Platform2.getInstance().onResume();
        super.keyPressed(n);
    }
}
