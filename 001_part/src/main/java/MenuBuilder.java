/*
 * Builds shared static Menu objects from resource handles and a list of labels. buildMenu loads a
 * title text, title icon, body text and body icon per handle, then creates one Menu for each
 * non-null label. It compacts labels and items into the same dense order and finishes with an ok
 * Menu and a back Menu. run, executed as a Runnable, opens the link held in message and sets state
 * to -1 if that fails.
 */
import javax.microedition.lcdui.Image;

public final class MenuBuilder implements Runnable   
{

	  
    static Menu        selectedItem;
	static Menu[]       items;
	static String       message;
    static int          selectedIndex;
    static int          state;

    static int          counter;
    public static int maxItems;
    static String         labels[];
    static Menu   backItem;
    static Menu   okItem;
    static Image    leftIcon;
    static Image    rightIcon;

    static int rowOffset;
    static int[][] indexMap;
    static int labelCount;

	public MenuBuilder ()
	{
	}

	public final void run ()
	{
		
		if (!GameMidlet.openLink (message))
        {
			state = -1;
        }
	}

    /**
     * All four handle arrays are read up to titleTextHandles.length, and each non-null rawParams
     * entry must sit at an index below that length, since the same index selects its texts and
     * icons.
     */
    public static void buildMenu (int[] titleTextHandles, int[] titleIconHandles, int[] bodyTextHandles, int[] bodyIconHandles, String[] rawParams, int label1Index, int label2Index)
    {
        
        final String[]   titleTexts      = new String[titleTextHandles.length];
        final Image[]   titleIcons      = new Image[titleTextHandles.length];
        final String[]  bodyTexts        = new String[titleTextHandles.length];
        final Image[]   bodyIcons       = new Image[titleTextHandles.length];

        for (int i = 0; i < titleTextHandles.length; i++)
        {
            titleTexts[ i ] = Device.loadText (titleTextHandles[ i ]);
            titleIcons[ i ] = Device.loadImage (titleIconHandles[ i ]);
            bodyTexts[ i ]  = Device.loadText (bodyTextHandles[ i ]);
            bodyIcons[ i ]  = Device.loadImage (bodyIconHandles[ i ]);
        }

        // labels points at rawParams only while the non-null entries are counted, then is replaced
        // by a compacted copy.
        labels = rawParams;
        labelCount = 0;
        
        for (int i = 0; i < rawParams.length; i++)
        {
            if (rawParams[ i ] != null)
            {
                labelCount++;
            }
        }

        int minimumTextWidth = 0;

        rowOffset = 34;

        // With more than one label, both arrow images plus a 10-pixel margin are reserved and
        // subtracted from each menu's width.
        if (labelCount > 1)
        {
            leftIcon = Device.loadImage (131073);
            rightIcon = Device.loadImage (131074);
            minimumTextWidth = leftIcon.getWidth() + rightIcon.getWidth() + 10;
        }

        labels	= new String[labelCount];
        items 	= new Menu[labelCount];

        int count = 0;

        for (int i = 0; i < rawParams.length; i++)
        {
            if (rawParams[ i ] != null)
            {
                labels[ count ] = rawParams[ i ];

                boolean hasIcon                 = false;
                final Image icon;

                if (titleIcons[ i ] != null)
                {
                    icon = titleIcons[ i ];
                }
                else
                {
                    icon = null;
                }

                final String title;

                if (titleTexts[ i ] != null)
                {
                    title = titleTexts[ i ];
                }
                else
                {
                    title = null;
                }

                final Image optionIcon;

                if (bodyIcons[ i ] != null)
                {
                    optionIcon = bodyIcons[ i ];
                    hasIcon	= true;
                }
                else
                {
                    optionIcon = null;
                }

                final String body;

                if (bodyTexts[ i ] != null)
                {
                    body				= bodyTexts[ i ] + Device.getSpacer (2);
                }
                else
                {
                    body = null;
                }

                final Menu menu = new Menu();

                // A body icon sets the layout flag and goes in option column 0 with the text in
                // column 1; without one the text alone takes column 0.
                menu.setLayout (1, 2, hasIcon ? (1) : (0));
                menu.setTitle (title, icon, 1);

                if (optionIcon != null)
                {
                    menu.addOption (0, 1, null, new Image[]{optionIcon}, 0);
                    menu.addOption (1, 1, body, null, 0);
                }
                else
                {
                    menu.addOption (0, 1, body, null, 0);
                }

				menu.extents[ 0 ] = 34;
				menu.extents[ 1 ] = 5;

				// Each menu is placed in the screen width minus the arrow room, at the full screen
				// height.
				final int xpos = (Device.getScreenWidth () - minimumTextWidth);
				final int ybot = Device.getScreenHeight ();

				menu.place (xpos, ybot, false);

				items[ count ] = menu;

				count++;

			}
		}

		// okItem and backItem share this title and differ only in their option text.
		final String okText = Device.loadText (36);
		
		okItem = new Menu ();

		okItem.setLayout (1, 1, 0);
		okItem.setTitle (okText, null, 1);
		okItem.addOption (0, 1, Device.loadText (230), null, 0);

			okItem.extents[ 0 ] = 1;

		okItem.place (Device.getScreenWidth(), Device.getScreenHeight(), false);

		backItem = new Menu ();

		backItem.setLayout (1, 1, 0);
		backItem.setTitle (okText, null, 1);
		backItem.addOption (0, 1, Device.loadText (231), null, 0);

		backItem.extents[ 0 ] = 1;

		backItem.place (Device.getScreenWidth(),
				  Device.getScreenHeight(), false);
	}

}
