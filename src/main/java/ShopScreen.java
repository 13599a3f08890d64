import javax.microedition.lcdui.Image;

public final class ShopScreen extends GroupedListField {
    // the shop page that this ShopScreen displays
    private AbstractEntryList shopPage = null;

    // callback used to load other shop pages when the user clicks around
    // in this one
    public Callback shopListener = null;

    // whether an action handler has been registered for this instance
    // (so that it only gets registered once and reused on subsequent opens of
    // the same ShopScreen)
    private boolean listenerAdded = false;

    // whether the shop page is displayed with an image for each item
    private boolean useImages = false;

    // default icon used when the shop page specifies no image
    private Image shopIcon = null;

    // same, but small icon
    private Image shopSmallIcon = null;

    // marker for entries tagged with <noImage>
    private final ImageSprite2 noImageItem = new ImageSprite2();

    public ShopScreen () {
        this.shopIcon = ImageCache.getImage(((ImageSpec) PageFactory.getInstance().getItem("icon.shop_us")).path);
        this.shopSmallIcon = ImageCache.getImage(((ImageSpec) PageFactory.getInstance().getItem("icon.shop_s")).path);
    }

    public static ShopScreen open (AbstractEntryList shopPage, 
        String backTitle, Callback shopListener, Object previous) {
        ShopScreen view;

        if (previous instanceof ShopScreen) {
            (view = (ShopScreen) previous).setup(shopPage, backTitle,
                    shopListener, true);
        } else {
            (view = new ShopScreen()).setup(shopPage, backTitle, shopListener,
                    true);
        }
        return view;
    }

    public final String formatLabel (String label) {
        if (useImages) {
            // remove the <shopImageN> and <noImage> identifiers if present
            if (label.startsWith("<shopImage")) {
                label = label.substring("<shopImageN>".length());
            } else if (label.startsWith("<noImage>")) {
                label = label.substring("<noImage>".length());
            }

            // pass the remaining label to the formatter
            return StreamUtil.convertBrToNewlines(label);

        } else {
            return super.formatLabel(label);
        }
    }

    private ImageSprite2[] buildImageItems () {
        MenuItemData[] entries;

        // pre-pass: create images for all menu items that contain a
        // <shopImageN> tag
        ImageSprite2[] pivotImages = new ImageSprite2[(entries = shopPage.entries).length];

        for (int i = 0; i < entries.length; i++) {
            String item = entries[i].text;
            if (item.startsWith("<shopImage")) {
                // extract the "shopImageN" name from the <shopImageN> identifier
                String imgName = item.substring(1, "<shopImageN>".length() - 1);

                pivotImages[i] = new ImageSprite2(ImageCache.getImage("/"
                        + imgName + ".png"));
                pivotImages[i].altImage = ImageCache
                        .getImage("/" + imgName + "s.png");
            } else if (item.startsWith("<noImage>")) {
                // assign the static empty item to indicate that the array
                // index is used but there is no image present
                pivotImages[i] = noImageItem;
            }
        }
        return pivotImages;
    }

    private void setup (AbstractEntryList shopPage, String backTitle,
            Callback shopListener, boolean isTopPage) {
        this.shopPage = shopPage;
        this.shopListener = shopListener;

        ImageSprite2[] pivotImages = null;

        if (shopPage instanceof GenericListDocument) {
            useImages = true;
            pivotImages = buildImageItems();
        } else {
            useImages = false;
        }

        super.populate((TrackHeader) PageFactory.getInstance().getItem("page.shop"), shopPage.entries, backTitle, null);
        super.setInputEnabled(true);
        MenuItemData[] entries = shopPage.entries;

        // if a selectable item in the shop page is marked as "selected", 
        // we mark it in our GroupedListField, too
        int selIndex = -3;
        for (int i = 0; i < entries.length; i++) {
            if (entries[i].selected) {
                selIndex = i;
            } else if (i == 0 && super.entries[i].link != null 
                    && super.entries[i].link.length() > 0) {
                selIndex = i;
            }
        }
        if (useImages) {
            try {
                ImageSprite2[] newPivotImages = new ImageSprite2[entries.length];
                for (int i = 0; i < newPivotImages.length; i++) {
                    if (pivotImages == null) {
                        newPivotImages[i] = new ImageSprite2(shopIcon);
                        newPivotImages[i].altImage = shopSmallIcon;
                    } else {
                        newPivotImages[i] = pivotImages[i];
                    }
                    if (!useImages) {
                        if (entries[i].text == null 
                                || entries[i].text.length() == 0) {
                            newPivotImages[i].hidden = true;
                        }
                    } else {
                        boolean hasCustomImage;
                        hasCustomImage = newPivotImages[i] != null 
                                && newPivotImages[i]!= noImageItem;

                        // if we were able to load a custom image handle it
                        // and skip the default icon processing
                        if (!hasCustomImage) {
                            boolean noImageTagged 
                                    = newPivotImages[i] == noImageItem;

                            newPivotImages[i] = new ImageSprite2(shopIcon);
                            newPivotImages[i].altImage = shopSmallIcon;

                            // if the <noImage> tag was supplied with the shop
                            // entry we also hide this "default icon"
                            if (noImageTagged) {
                                newPivotImages[i].hidden = true;
                            }
                        }
                        if (entries[i].link == null 
                                || entries[i].link.length() == 0) {
                            newPivotImages[i].hidden = !hasCustomImage;
                            ((ListItem) items[i]).selectable = false;
                        } else {
                            if (items[i] instanceof TextLabel2) {
                                ((TextLabel2) items[i]).underline = true;
                            }
                        }
                    }
                }
                super.setExtraItems(newPivotImages);
            } catch (Exception e) {
            }
        }
        if (selIndex != -3) {
            super.selectItem(selIndex, false);
        }
        if (isTopPage && !listenerAdded) {
            listenerAdded = true;
            super.setActionHandler(new OptionsCommandHandler(
                    this, shopListener));
        }
    }

    public final void onRightPressed () {
        if (!super.inputEnabled) {
            return;
        }
        MenuItemData[] entries = shopPage.entries;

        for (int i = 0; i < entries.length; i++) {
            entries[i].selected = false;
        }
        if (super.getIndex() >= 0 && super.getIndex() < entries.length) {
            MenuItemData currentItem;
            (currentItem = entries[super.getIndex()]).selected = true;

            // if there is a valid URL associated with the currently selected
            // entry we start loading the URL on right navigation
            String link;
            if ((link = currentItem.link) != null 
                    && link.length() > 0) {
                shopListener.deliver(currentItem.link, currentItem.kind,
                        currentItem.text);
            }
            return;
        }
    }

    public final void onFirePressed () {
        onRightPressed();
    }

    public final void onLeftPressed () {
        if (!super.inputEnabled) {
            return;
        }
        if (shopListener.isActive()) {
            shopListener.confirmCancel();
        }
    }

    // items whose icon is hidden get their text moved to the icon's x
    // position
    public final void relayout () {
        super.relayout();
        if (useImages) {
            if (super.extraItems != null) {
                for (int i = 0; i < super.extraItems.length; i++) {
                    if (((ImageSprite2) super.extraItems[i]).hidden) {
                        items[i].bounds.x = super.extraItems[i].bounds.x;
                    }
                }
            }
        }
    }

    public final void keyPressed (int keyCode) {
        UiManager.getInstance().resetIdleTimer();
        super.keyPressed(keyCode);
    }
}
