/*
 * Runs the user interface of a two-panel file manager MIDlet. startApp shows a splash canvas,
 * creates the App back end only when the FileConnection API is present, and builds the main
 * screen, its nested menus and two panels that share one controller. Menu picks arrive in
 * menuCommandAction as an item index plus a menu id and go to App calls on the active panel or to
 * LCDUI forms; editorActive decides whether the editor menus or the file manager menus are live.
 * Form and alert commands come back through commandAction, which dispatches on the screen being
 * shown. getInputText, getPassword and confirm block their caller until commandAction wakes it
 * through notifyInput, handing the answer over in the cancelled and confirmed fields.
 */
package elnenor;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.ac;
import unnamed.App;
import unnamed.av;
import unnamed.ay;
import unnamed.bd;
import unnamed.bn;
import unnamed.bp;
import unnamed.bt;
import unnamed.bw;
import unnamed.Platform;
import unnamed.o;
import unnamed.r;
import unnamed.x;
import unnamed.z;

/**
 * Acts as the CommandListener for every form, alert and text box built here, and as the
 * ItemStateListener for the connection form only.
 */
public class ElneNor extends MIDlet implements CommandListener, ItemStateListener {

    // константы меню
    private static final String[] mainMenu = new String[] {"Соединение",
                "Действия","Изменить","Шифровать","Архиватор",
                "Текст.Редактор","Свойства..","MobyExplorer   ","Выход.."};
    /**
     * Item 1 has no case in menuCommandAction because refreshConnectionMenu hangs the
     * saved-connections submenu there; items 0 and 2 are handled directly.
     */
    private static final String[] connectMenu = new String[] {"Локальное..",
                "Удалённое","Разъединить.. "};
    /**
     * Positions 0 to 4 match the cases of the fileMenuId switch in menuCommandAction, so
     * reordering this array changes which action each entry runs.
     */
    private static final String[] fileMenu = new String[] {"Назад..","Удалить..","Переименовать..  "
                ,"Создать папку..","Обновить.."};
    private static final String[] editMenu = new String[] {"Копировать","Вставить",
                "Загрузить..          ","Как корневая","Выделить всё","Отм. выделение"};
    private static final String[] cryptMenu = new String[] {"Зашифровать..","Разшифровать.."};
    private static final String[] newMenu = new String[] {"Открыть..","Новый","Текст.Редактор..  "};
    private static final String[] settingsMenu = new String[] {"Настройки..","Регистрация..",
            "Помощь..","О программе..  "};
    private static final String[] newFileMenu = new String[] {"Новый файл..  ","HTML файл.."};
    private static final String[] archiveMenu = new String[] {"Архивация..","Разархивация.."};
    /**
     * Indexed by the item picked in newFileMenu: item 0 passes null to app.newFile and item 1
     * passes a fixed file name.
     */
    private static final String[] newFileNames = new String[] {null, "new_file.html"};
    /**
     * Kept so refreshConnectionMenu can swap in a rebuilt saved-connections submenu without
     * rebuilding the main screen.
     */
    private o connectMenuNode;

    private static final String [] editorMenu
        = {"Изменить..","Сохранить..","Сохранить как..","Зашифровать как..   ","Поиск"
                ,"Во весь экран","Оформление","Закрыть.."};
    private static final String [] editorSettingsMenu
        = {"Цвет фона","Цвет текста","Тип шрифта","Стиль шрифта","Размер шрифта  "};

    private static final String [] colorNames
        = {"Черный","Белый","Серый","Синий","Розовый","Оливковый ","Золотой","Серебро","Красный","Зеленый"};

    /**
     * Parallel to colorNames: the item index picked in either colour submenu selects the value at
     * the same index here, so both arrays must keep the same length and order.
     */
    private static final int [] colorValues
        = {0,16777215,5921370,1644912,16752063,7048739,16766720,11584734,9109504,11534160};

    private static final String [] fontFaceNames
        = {"Системный","Пропорциональный ","Одно растояние"};

    /**
     * This array and the style and size arrays below are parallel to their name arrays; the picked
     * index chooses one Font constant and the two other arguments of the editor call stay -1.
     */
    private static final int [] fontFaceValues
        = {Font.FACE_SYSTEM,Font.FACE_PROPORTIONAL,Font.FACE_MONOSPACE};

    private static final String [] fontStyleNames
        = {"Обычный ","Жирный","Курсив"};

    private static final int [] fontStyleValues
        = {Font.STYLE_PLAIN,Font.STYLE_BOLD,Font.STYLE_ITALIC};

    private static final String [] fontSizeNames
        = {"Мелкий","Средний ","Большой"};

    private static final int [] fontSizeValues
        = {Font.SIZE_SMALL,Font.SIZE_MEDIUM,Font.SIZE_LARGE};

    private static final String[] findNames
         = {"Найти..","Найти следующее","Найти предыдущее "};

    /**
     * Stays null when Platform.hasFileConnection() is false; startApp then raises a fatal error
     * instead of building the file manager.
     */
    private App app = null;
    private bw mainScreen = null;
    private bw editorScreen = null;
    private bd textEditor = null;
    /**
     * A single instance reused for every progress display; prepareProgressView only retargets its
     * bar.
     */
    private ac progressView = null;

    /**
     * Set only at the end of a successful startApp, so a later startApp call (for example after a
     * pause) skips setup.
     */
    private boolean started = false;
    /**
     * Both panels share panelController; panelController.active (0 or 1) indexes this array and is
     * passed to App as the panel number.
     */
    private z [] panels = new z[2];
    private x panelController = null;
    /**
     * Filled by loadConnectionForm, written back by readConnectionForm and cleared after
     * openConnection; the save and delete commands do nothing while it is null.
     */
    private av editedConnection = null;
    /**
     * Written by commandAction on the confirm alert just before notifyInput, and read by the
     * caller of confirm after it wakes.
     */
    private boolean confirmed = false;
    /**
     * Set by the Back or OK command of the input box and the password form; true means the user
     * backed out.
     */
    private boolean cancelled = false;
    /**
     * While true, startApp leaves the about form on screen, and the OK on the info form also calls
     * hideAbout.
     */
    private boolean showingAbout = false;

    /**
     * Chooses what the OK on the error alert does: end the MIDlet when true, otherwise return to
     * the current screen.
     */
    private boolean fatalError = false;
    /**
     * Set only on the startApp path where app was never created, so the fatal OK ends through
     * notifyDestroyed instead of app.exit().
     */
    private boolean exitOnError = false;
    /**
     * Non-null only while some thread is parked in waitForInput; notifyInput uses it both as the
     * target and as the lock.
     */
    private Thread waitingThread = null;
    /**
     * The entry whose flags the properties form edits; set in showProperties and cleared in
     * applyProperties.
     */
    private r editedEntry = null;

    /**
     * Selects the editor menus over the file manager menus in menuCommandAction, and the editor
     * screen in showCurrentScreen and prepareProgressView.
     */
    private boolean editorActive = false;
    /**
     * Zero until first measured; holds the capacity the input box actually granted for a request
     * of 2500 characters and caps how much editor text goes to editing.
     */
    private int maxInputSize = 0;
    /**
     * Mirrors item 1 of the connection-mode choice, so itemStateChanged reacts only when that item
     * really flips.
     */
    private boolean secureFlag = false;

    /**
     * These starting values are placeholders; getMainScreen overwrites each one with the d value
     * of the matching menu node.
     */
    public int mainMenuId = 0;
    public int connectMenuId = 1;
    public int fileMenuId = 2;
    public int editMenuId = 3;
    public int cryptMenuId = 4;
    public int newMenuId = 5;
    public int settingsMenuId = 6;
    public int newFileMenuId = 7;
    public int archiveMenuId = 8;
    /**
     * Id of the saved-connections submenu; reassigned every time refreshConnectionMenu rebuilds
     * it.
     */
    public int newConnMenuId;


    /**
     * Overwritten by getEditorScreen, and again each time the editor screen is rebuilt after
     * closeTextEditor.
     */
    public int editorMenuId = 0;
    public int findMenuId = 2;
    public int backColorMenuId = 3;
    public int textColorMenuId = 4;
    public int fontFaceMenuId = 5;
    public int fontStyleMenuId = 6;
    public int fontSizeMenuId = 7;

    /**
     * The same OK and Back instances are added to every screen, and commandAction tells them apart
     * by identity, so new screens must use the getters rather than new Command objects.
     */
    public Command okCommand;
    public Alert errorAlert;
    public Command backCommand;
    public Alert confirmAlert;
    public Form connectForm;
    public TextField serverField;
    public TextField userField;
    public TextField passwordField;
    public ChoiceGroup anonymousChoice;
    public TextField portField;
    public TextBox inputBox;
    public Form infoForm;
    public StringItem infoText;
    public Form settingsForm;
    public TextField cacheSizeField;
    public ChoiceGroup settingsChoice;
    public TextField anonPwdField;
    public Form propertiesForm;
    public StringItem propsText;
    public ChoiceGroup propertiesChoice;
    public Form passwordForm;
    public TextField passwordInputField;
    public Form textEditForm;
    public ChoiceGroup encodingChoice;
    public TextField maxFileSizeField;
    public ChoiceGroup defaultFtpModeChoice;
    public StringItem settingsHintItem;
    public Command saveCommand;
    public Command deleteCommand;
    public TextField nameField;
    public ChoiceGroup landscapeChoice;
    public ChoiceGroup connModeChoice;
    public ChoiceGroup ftpModeChoice;
    public StringItem connectHintItem;

    // обработка событий пользовательского интерфейса
    public void commandAction(Command c, Displayable d) {

        // confirmed is written before the waiting thread is woken, so confirm reads the answer
        // that matches this press.
        if(d == confirmAlert) {
            if(c == backCommand) {
                confirmed = false;
                notifyInput();
            } else if(c == okCommand) {
                confirmed = true;
                notifyInput();
            }
        } else if(d == connectForm) {
            if(c == backCommand) {
                showCurrentScreen();
            } else if(c == deleteCommand) {
                deleteConnection();
            } else if(c == okCommand) {
                showCurrentScreen();
                openConnection();
            } else if(c == saveCommand) {
                // Save stores the connection and refreshes the menu but leaves the form showing.
                saveConnectionForm();
            }
        } else if(d == errorAlert) {
            if(c == okCommand) {
                if(fatalError) {
                    // завершить приложение с ошибкой
                    Display.getDisplay(this).setCurrent(null);
                    // app is null on the exitOnError path, so only notifyDestroyed can end the
                    // MIDlet there.
                    if(exitOnError) {
                        dispose();
                    } else {
                        app.exit();
                    }
                } else {
                    showCurrentScreen();
                }
            }
        } else if(d == infoForm) {
            if(c == okCommand) {
                // The previous screen comes back first; hideAbout then lets App go on after the
                // about text.
                showCurrentScreen();
                if(showingAbout) {
                    hideAbout();
                }
            }
        } else if(d == inputBox) {
            if(c == backCommand) {
                cancelled = true;
                notifyInput();
            } else if(c == okCommand) {
                cancelled = false;
                notifyInput();
            }
        } else if(d == propertiesForm) {
            if(c == backCommand) {
                // true discards the edits; both paths drop the form and return to the main screen.
                applyProperties(true);
            } else if(c == okCommand) {
                applyProperties(false);
            }
        } else if(d == passwordForm) {
            if(c == backCommand) {
                cancelled = true;
                notifyInput();
            } else if(c == okCommand) {
                cancelled = false;
                notifyInput();
            }
        } else if(d == settingsForm) {
            if(c == backCommand) {
                // Back skips saving, but the settings form is dropped either way and rebuilt on
                // the next visit.
                applySettings(true);
            } else if(c == okCommand) {
                applySettings(false);
            }
        } else if(d == textEditForm) {
            if(c == backCommand) {
                applyTextEdit(true);
            } else if(c == okCommand) {
                applyTextEdit(false);
            }
        }
    }

    /**
     * Each getter below builds its object once and returns the cached one afterwards; screens
     * whose field is set back to null are built again on the next call.
     */
    private Command getOkCommand() {
        if (okCommand == null) {
            okCommand = new Command("Да", Command.OK, 1);
        }
        return okCommand;
    }

    private Alert getErrorAlert() {
        if (errorAlert == null) {
            // FOREVER keeps the alert up until OK, which is the only way to reach the fatal-exit
            // branch of commandAction.
            errorAlert = new Alert("Ошибка", "", null, AlertType.ALARM);
            errorAlert.addCommand(getOkCommand());
            errorAlert.setCommandListener(this);
            errorAlert.setTimeout(Alert.FOREVER);
        }
        return errorAlert;
    }

    private Command getBackCommand() {
        if (backCommand == null) {
            backCommand = new Command("Назад", Command.BACK, 2);
        }
        return backCommand;
    }

    private Alert getConfirmAlert() {
        if (confirmAlert == null) {
            // Carries both OK and Back so commandAction can record either answer for confirm.
            confirmAlert = new Alert("Подтверждение", "", null, AlertType.CONFIRMATION);
            confirmAlert.addCommand(getOkCommand());
            confirmAlert.addCommand(getBackCommand());
            confirmAlert.setCommandListener(this);
            confirmAlert.setTimeout(Alert.FOREVER);
        }
        return confirmAlert;
    }

    private Form getConnectForm() {
        if (connectForm == null) {
            // Items appear in this order; readConnectionForm and loadConnectionForm reach them
            // through their getters, not by position.
            connectForm = new Form("Соединение",
                    new Item[]{getNameField(), getServerField(), getAnonymousChoice(), getUserField(),
                    getPasswordField(), getPortField(), getConnModeChoice(), getConnectHintItem(),
                    getFtpModeChoice()});
            connectForm.addCommand(getOkCommand());
            connectForm.addCommand(getBackCommand());
            connectForm.addCommand(getSaveCommand());
            connectForm.addCommand(getDeleteCommand());
            connectForm.setCommandListener(this);
            // Only this form reports item changes, which lets itemStateChanged tie the FTPS item
            // to port and FTP mode.
            connectForm.setItemStateListener(this);
        }
        return connectForm;
    }

    private TextField getServerField() {
        if (serverField == null) {
            serverField = new TextField("Сервер:", "", 120, TextField.NON_PREDICTIVE);
        }
        return serverField;
    }

    private TextField getUserField() {
        if (userField == null) {
            userField = new TextField("Пользователь:", "", 120, TextField.ANY);
        }
        return userField;
    }

    private TextField getPasswordField() {
        if (passwordField == null) {
            passwordField = new TextField("Пароль:", "", 120, TextField.PASSWORD | TextField.NON_PREDICTIVE);
        }
        return passwordField;
    }

    private ChoiceGroup getAnonymousChoice() {
        if (anonymousChoice == null) {
            // A single-box MULTIPLE choice used as a checkbox; readConnectionForm reads it with
            // isSelected(0).
            anonymousChoice = new ChoiceGroup(null, Choice.MULTIPLE, new String[]{"Анонимно"}, new Image[]{null});
            anonymousChoice.setSelectedFlags(new boolean[]{false});
        }
        return anonymousChoice;
    }

    private TextField getPortField() {
        if (portField == null) {
            // At most five digits, which covers ports up to 65535.
            portField = new TextField("Порт:\n", "21", 5, TextField.NUMERIC);
        }
        return portField;
    }

    private TextBox getInputBox() {
        if (inputBox == null) {
            // Starts with ANY constraints; getInputText changes constraints and size on every
            // request.
            inputBox = new TextBox("", "", 120, TextField.ANY);
            inputBox.addCommand(getOkCommand());
            inputBox.addCommand(getBackCommand());
            inputBox.setCommandListener(this);
        }
        return inputBox;
    }

    private Form getInfoForm() {
        if (infoForm == null) {
            // Shared by showInfo, showAbout, showNagScreen and the read-only branch of
            // showProperties.
            infoForm = new Form("", new Item[]{getInfoText()});
            infoForm.addCommand(getOkCommand());
            infoForm.setCommandListener(this);
        }
        return infoForm;
    }

    private StringItem getInfoText() {
        if (infoText == null) {
            infoText = new StringItem("", "");
        }
        return infoText;
    }

    private Form getSettingsForm() {
        if (settingsForm == null) {
            settingsForm = new Form("Настройки",
                    new Item[]{getSettingsChoice(), getAnonPwdField(), getCacheSizeField(),
                    getSettingsHintItem(), getDefaultFtpModeChoice()});
            settingsForm.addCommand(getOkCommand());
            settingsForm.addCommand(getBackCommand());
            settingsForm.setCommandListener(this);
        }
        return settingsForm;
    }

    private TextField getCacheSizeField() {
        if (cacheSizeField == null) {
            // Two digits cap the cache size at 99.
            cacheSizeField = new TextField("Размер Кеша", "", 2, TextField.NUMERIC);
        }
        return cacheSizeField;
    }

    private ChoiceGroup getSettingsChoice() {
        if (settingsChoice == null) {
            // Item 0 maps to settings.f_2, item 1 to settings.c and item 2 to settings.b_2, both
            // in loadSettingsForm and in applySettings.
            settingsChoice = new ChoiceGroup("", Choice.MULTIPLE,
                    new String[]{"Альбомный Режим", "Показывать скрытые файлы", "FTP Пасивный режим"},
                    new Image[]{null, null, null});
            settingsChoice.setSelectedFlags(new boolean[]{false, false, false});
        }
        return settingsChoice;
    }

    private TextField getAnonPwdField() {
        if (anonPwdField == null) {
            anonPwdField = new TextField("Анонимный Pwd", "", 120, TextField.NON_PREDICTIVE);
        }
        return anonPwdField;
    }

    private Form getPropertiesForm() {
        if (propertiesForm == null) {
            // Shown only for entries without flag 5; the others get the read-only info form.
            propertiesForm = new Form("Свойства", new Item[]{getPropsText(), getPropertiesChoice()});
            propertiesForm.addCommand(getOkCommand());
            propertiesForm.addCommand(getBackCommand());
            propertiesForm.setCommandListener(this);
        }
        return propertiesForm;
    }

    private StringItem getPropsText() {
        if (propsText == null) {
            propsText = new StringItem("", "");
        }
        return propsText;
    }

    private ChoiceGroup getPropertiesChoice() {
        if (propertiesChoice == null) {
            // Item i stands for flag (byte) i of the edited entry, for i from 0 to 2, in
            // showProperties and applyProperties.
            propertiesChoice = new ChoiceGroup("", Choice.MULTIPLE,
                    new String[]{"Чтение", "Запись", "Скрытый"}, new Image[]{null, null, null});
            propertiesChoice.setSelectedFlags(new boolean[]{false, false, false});
        }
        return propertiesChoice;
    }

    private Form getPasswordForm() {
        if (passwordForm == null) {
            // Dropped after each getPassword call, so the optional repeat field never builds up
            // across calls.
            passwordForm = new Form("Ввод пароля", new Item[]{getPasswordInputField()});
            passwordForm.addCommand(getOkCommand());
            passwordForm.addCommand(getBackCommand());
            passwordForm.setCommandListener(this);
        }
        return passwordForm;
    }

    private TextField getPasswordInputField() {
        if (passwordInputField == null) {
            passwordInputField = new TextField("Пароль", "", 120, TextField.PASSWORD);
        }
        return passwordInputField;
    }

    private Form getTextEditForm() {
        if (textEditForm == null) {
            textEditForm = new Form("Текст.Редактор",
                    new Item[]{getLandscapeChoice(), getEncodingChoice(), getMaxFileSizeField()});
            textEditForm.addCommand(getOkCommand());
            textEditForm.addCommand(getBackCommand());
            textEditForm.setCommandListener(this);
        }
        return textEditForm;
    }

    private ChoiceGroup getEncodingChoice() {
        if (encodingChoice == null) {
            // Created empty; loadTextEditForm appends the encodings reported by App before the
            // form is shown.
            encodingChoice = new ChoiceGroup("Кодировка", Choice.POPUP, new String[0], new Image[0]);
            encodingChoice.setSelectedFlags(new boolean[0]);
        }
        return encodingChoice;
    }

    private TextField getMaxFileSizeField() {
        if (maxFileSizeField == null) {
            // Three digits cap the size at 999; the value is in kilobytes, as loadTextEditForm
            // shows settings.h divided by 1024.
            maxFileSizeField = new TextField("Макс. размер файла(Кб)", "", 3, TextField.NUMERIC);
        }
        return maxFileSizeField;
    }

    private ChoiceGroup getDefaultFtpModeChoice() {
        if (defaultFtpModeChoice == null) {
            defaultFtpModeChoice = new ChoiceGroup("Режим FTP связи по умолчанию",
                    Choice.EXCLUSIVE, new String[]{"0", "1", "2", "3"}, new Image[]{null, null, null, null});
            // The selected index becomes the static default ay.i_2 in applySettings.
            defaultFtpModeChoice.setSelectedFlags(new boolean[]{true, false, false, false});
        }
        return defaultFtpModeChoice;
    }

    private StringItem getSettingsHintItem() {
        if (settingsHintItem == null) {
            settingsHintItem = new StringItem("Продвинутые настройки:",
                    "Изменяйте только при возникновении проблем при соединении");
        }
        return settingsHintItem;
    }

    private Command getSaveCommand() {
        if (saveCommand == null) {
            saveCommand = new Command("Сохранить", Command.OK, 2);
        }
        return saveCommand;
    }

    private Command getDeleteCommand() {
        if (deleteCommand == null) {
            deleteCommand = new Command("Удалить", Command.OK, 3);
        }
        return deleteCommand;
    }

    private TextField getNameField() {
        if (nameField == null) {
            // Twenty characters limit the connection name that later labels its entry in the
            // connection menu.
            nameField = new TextField("Имя:", "", 20, TextField.ANY);
        }
        return nameField;
    }

    private ChoiceGroup getLandscapeChoice() {
        if (landscapeChoice == null) {
            landscapeChoice = new ChoiceGroup(null, Choice.MULTIPLE, new String[]{"Альбомный Режим"}, new Image[]{null});
            landscapeChoice.setSelectedFlags(new boolean[]{false});
        }
        return landscapeChoice;
    }

    private ChoiceGroup getConnModeChoice() {
        if (connModeChoice == null) {
            // Index 0 maps to b_2, 1 to c_2, 2 to d_2 and 3 to e of the connection;
            // itemStateChanged keeps index 3 equal to index 1.
            connModeChoice = new ChoiceGroup(null, Choice.MULTIPLE,
                    new String[]{"Пассивный режим",
                    "Безопасный FTPS режим",
                    "Незашифрованный FTPS канал",
                    "Использовать имя сервера для пассивного режима"},
                    new Image[]{null, null, null, null});
            connModeChoice.setSelectedFlags(new boolean[]{false, false, false, false});
        }
        return connModeChoice;
    }

    private ChoiceGroup getFtpModeChoice() {
        if (ftpModeChoice == null) {
            ftpModeChoice = new ChoiceGroup("Режим FTP связи", Choice.EXCLUSIVE,
                    new String[]{"0", "1", "2", "3"}, new Image[]{null, null, null, null});
            // Nothing is selected at build time; loadConnectionForm selects the connection's b_3
            // before the form is shown.
            ftpModeChoice.setSelectedFlags(new boolean[]{false, false, false, false});
        }
        return ftpModeChoice;
    }

    private StringItem getConnectHintItem() {
        if (connectHintItem == null) {
            connectHintItem = new StringItem("Продвинутые настройки:",
                    "Изменяйте только при возникновении проблем при соединении");
        }
        return connectHintItem;
    }

    // главный экран с меню файлового менеджера
    private bw getMainScreen() {
        if (mainScreen == null) {
            // app is null when FileConnection is missing, and then false is passed instead of the
            // stored landscape setting.
            mainScreen = new bw(this, app != null && app.a_2.f_2);
            mainScreen.b(null);
            // Each node wraps one string array; its d value is copied into the matching menu id
            // field that menuCommandAction compares against.
            o mainNode = new o(mainMenu, mainScreen, this);
            mainScreen.a_4 = mainNode;
            o connectNode = new o(connectMenu, mainScreen, this);
            // Main menu positions 0 to 5 and 7 get child nodes here, and exactly those fall to the
            // default branch of the mainMenuId switch, which handles only 6 and 8.
            mainNode.a(connectNode, 0);
            connectMenuNode = connectNode;
            o fileNode = new o(fileMenu, mainScreen, this);
            mainNode.a(fileNode, 1);
            o editNode = new o(editMenu, mainScreen, this);
            mainNode.a(editNode, 2);
            o cryptNode = new o(cryptMenu, mainScreen, this);
            mainNode.a(cryptNode, 3);
            o newNode = new o(newMenu, mainScreen, this);
            // The new-menu child sits at 5 and the file-creation submenu at item 1 of the new
            // menu, which is the one item its switch leaves out.
            mainNode.a(newNode, 5);
            o settingsNode = new o(settingsMenu, mainScreen, this);
            mainNode.a(settingsNode, 7);
            o newFileNode = new o(newFileMenu, mainScreen, this);
            newNode.a(newFileNode, 1);
            o archiveNode = new o(archiveMenu, mainScreen, this);
            mainNode.a(archiveNode, 4);
            // From here the id fields hold the nodes' real ids, replacing the placeholder
            // defaults.
            mainMenuId = mainNode.d;
            connectMenuId = connectNode.d;
            fileMenuId = fileNode.d;
            editMenuId = editNode.d;
            cryptMenuId = cryptNode.d;
            newMenuId = newNode.d;
            settingsMenuId = settingsNode.d;
            newFileMenuId = newFileNode.d;
            archiveMenuId = archiveNode.d;
        }
        return mainScreen;
    }

    // экран текстового редактора
    private bw getEditorScreen() {
        if (editorScreen == null) {
            ay settings = app.a_2;
            // settings.e_2 is the editor's landscape flag, the same one loadTextEditForm shows in
            // its landscape choice.
            editorScreen = new bw(this, settings.e_2);
            editorScreen.b(null);
            o editorNode = new o(editorMenu, editorScreen, this);
            editorScreen.a_4 = editorNode;
            o editorSettingsNode = new o(editorSettingsMenu, editorScreen, this);
            // Positions 6 and 4 get the settings and search submenus; the editor switch in
            // menuCommandAction handles 0, 1, 2, 3, 5 and 7 directly.
            editorNode.a(editorSettingsNode, 6);
            o findNode = new o(findNames, editorScreen, this);
            editorNode.a(findNode, 4);
            o backColorNode = new o(colorNames, editorScreen, this);
            // The five children sit at positions 0 to 4 in the order of editorSettingsMenu, so the
            // picked item in each goes straight into the matching value array.
            editorSettingsNode.a(backColorNode, 0);
            o textColorNode = new o(colorNames, editorScreen, this);
            editorSettingsNode.a(textColorNode, 1);
            o fontFaceNode = new o(fontFaceNames, editorScreen, this);
            editorSettingsNode.a(fontFaceNode, 2);
            o fontStyleNode = new o(fontStyleNames, editorScreen, this);
            editorSettingsNode.a(fontStyleNode, 3);
            o fontSizeNode = new o(fontSizeNames, editorScreen, this);
            editorSettingsNode.a(fontSizeNode, 4);
            // Reassigned every time the editor screen is rebuilt, because closeTextEditor drops
            // the screen.
            editorMenuId = editorNode.d;
            findMenuId = findNode.d;
            backColorMenuId = backColorNode.d;
            textColorMenuId = textColorNode.d;
            fontFaceMenuId = fontFaceNode.d;
            fontStyleMenuId = fontStyleNode.d;
            fontSizeMenuId = fontSizeNode.d;
        }
        return editorScreen;
    }

    private bd getTextEditor() {
        if (textEditor == null) {
            // Needs app, so it may only run once startApp has created it.
            textEditor = new bd(getEditorScreen(), this, "", app.a_2);
        }
        return textEditor;
    }

    public void startApp() {
        if (!started) {
            Canvas canvas = new bn("\u00a9 Example Studio");
            Display.getDisplay(this).setCurrent(canvas);
            // Forces the splash to paint before the short sleep, since the setup below blocks this
            // thread.
            canvas.serviceRepaints();
            sleep(20L);
            // app exists only when Platform.hasFileConnection() holds, and every later path that
            // touches app depends on this.
            if (Platform.hasFileConnection()) {
                app = new App(this);
            }
            // The controller is built on the main screen, and both panels register with it, in
            // panel order 0 then 1.
            panelController = new x(getMainScreen());
            panels[0] = new z(panelController, this);
            panels[1] = new z(panelController, this);
            getMainScreen().a(panelController);
            panelController.a(panels[0]);
            panelController.a(panels[1]);
            if (Platform.hasFileConnection()) {
                app.showLocal(0);
                // Must run after getMainScreen, which sets connectMenuNode, and after app exists,
                // since it reads the saved connections.
                refreshConnectionMenu();
                sleep(100L);
                // showAbout may have run during the steps above; leaving its form up keeps the
                // about text visible.
                if (!showingAbout) {
                    Display.getDisplay(this).setCurrent(getMainScreen());
                }
                started = true;
                return;
            }
            // без JSR-75 работа невозможна
            exitOnError = true;
            showError("Ваш телефон не поддерживает jsr75 FileConnection API, необходимые для работы MobyExplorera.\nВыход..",
                    true);
        }
    }

    /**
     * item is the index within the string array of the node whose id is menuId; the editor menus
     * take over completely while editorActive is set.
     */
    public void menuCommandAction(int item, int menuId) {
        if (editorActive) {
            if (menuId == editorMenuId) {
                switch (item) {
                    case 0:
                        {
                            // Example: with start 100, end 3000 and maxInputSize 2500, end becomes
                            // 2600, so at most as much text goes to editing as the input box can
                            // hold.
                            int start = getTextEditor().a_2();
                            int end = getTextEditor().b_2();
                            if (maxInputSize == 0) {
                                maxInputSize = getInputBox().setMaxSize(2500);
                            }
                            if (end - start > maxInputSize) {
                                end = start + maxInputSize;
                            }
                            app.editText(start, end);
                            return;
                        }
                    case 1:
                        // Items 1, 2 and 3 differ only in the two flags: (false, false), (true,
                        // false) and (true, true).
                        app.save(panelController.active, false, false);
                        return;
                    case 2:
                        app.save(panelController.active, true, false);
                        return;
                    case 3:
                        app.save(panelController.active, true, true);
                        return;
                    case 5:
                        getEditorScreen().a_5();
                        return;
                    case 7:
                        disposeTextEditor();
                        return;
                    default:
                        return;
                }
            }
            if (menuId == findMenuId) {
                switch (item) {
                    case 0:
                        app.find(false, true);
                        return;
                    case 1:
                        findNextPrevious(true);
                        return;
                    case 2:
                        findNextPrevious(false);
                        return;
                    default:
                        return;
                }
            }
            if (menuId == backColorMenuId) {
                // Back colour and text colour share colorValues, so the same item index gives the
                // same colour in both.
                getTextEditor().c(colorValues[item]);
                return;
            }
            if (menuId == textColorMenuId) {
                getTextEditor().d(colorValues[item]);
                return;
            }
            if (menuId == fontFaceMenuId) {
                try {
                    // -1 in the style and size positions leaves them unchanged; a bt thrown here
                    // is shown as a non-fatal error.
                    getTextEditor().a(fontFaceValues[item], -1, -1);
                } catch (bt e) {
                    showError(e.getMessage());
                }
                return;
            }
            if (menuId == fontStyleMenuId) {
                try {
                    getTextEditor().a(-1, fontStyleValues[item], -1);
                } catch (bt e) {
                    showError(e.getMessage());
                }
                return;
            }
            if (menuId == fontSizeMenuId) {
                try {
                    getTextEditor().a(-1, -1, fontSizeValues[item]);
                } catch (bt e) {
                    showError(e.getMessage());
                }
                return;
            }
        } else {
            if (menuId == mainMenuId) {
                switch (item) {
                    case 6:
                        showProperties();
                        return;
                    case 8:
                        // setCurrent(null) sends the MIDlet to the background before app.exit() runs.
                        Display.getDisplay(this).setCurrent(null);
                        app.exit();
                        return;
                    default:
                        return;
                }
            }
            if (menuId == connectMenuId) {
                switch (item) {
                    case 0:
                        // Item 1 is the saved-connections submenu and arrives under newConnMenuId
                        // instead.
                        app.showLocal(panelController.active);
                        return;
                    case 2:
                        app.disconnect(panelController.active);
                        return;
                    default:
                        return;
                }
            }
            if (menuId == fileMenuId) {
                switch (item) {
                    case 0:
                        app.toParent(panelController.active);
                        return;
                    case 1:
                        deleteSelected();
                        return;
                    case 2:
                        {
                            // Rename needs a focused entry; with none nothing happens.
                            r entry = panels[panelController.active].a();
                            if (entry != null) {
                                app.rename(entry, panelController.active);
                            }
                            return;
                        }
                    case 3:
                        app.createFolder(panelController.active);
                        return;
                    case 4:
                        app.reload(panelController.active);
                        return;
                    default:
                        return;
                }
            } else if (menuId == editMenuId) {
                switch (item) {
                    case 0:
                        {
                            // Copy and transfer both do nothing on a null or empty selection.
                            r[] selected = panels[panelController.active].a_2();
                            if (selected != null && selected.length != 0) {
                                app.copyToClipboard(selected, panelController.active);
                            }
                            return;
                        }
                    case 1:
                        app.paste(panelController.active);
                        return;
                    case 2:
                        {
                            r[] selected = panels[panelController.active].a_2();
                            if (selected != null && selected.length != 0) {
                                app.transfer(panelController.active, selected);
                            }
                            return;
                        }
                    case 3:
                        app.setStartFolder(panelController.active);
                        return;
                    case 4:
                        // Items 4 and 5 pass true and false to the same panel call.
                        panels[panelController.active].a(true);
                        return;
                    case 5:
                        panels[panelController.active].a(false);
                        return;
                    default:
                        return;
                }
            } else {
                if (menuId == cryptMenuId) {
                    switch (item) {
                        case 0:
                            cryptSelected(true);
                            return;
                        case 1:
                            cryptSelected(false);
                            return;
                        default:
                            return;
                    }
                }
                if (menuId == archiveMenuId) {
                    switch (item) {
                        case 0:
                            archiveSelected(true);
                            return;
                        case 1:
                            archiveSelected(false);
                            return;
                        default:
                            return;
                    }
                }
                if (menuId == newMenuId) {
                    switch (item) {
                        case 0:
                            openFile();
                            return;
                        case 2:
                            // The form is filled before it is shown, because its encoding list
                            // starts empty.
                            loadTextEditForm();
                            Display.getDisplay(this).setCurrent(getTextEditForm());
                            return;
                        default:
                            return;
                    }
                }
                if (menuId == settingsMenuId) {
                    switch (item) {
                        case 0:
                            loadSettingsForm();
                            Display.getDisplay(this).setCurrent(getSettingsForm());
                            return;
                        case 1:
                            app.register();
                            return;
                        case 2:
                            app.help();
                            return;
                        case 3:
                            app.about();
                            return;
                        default:
                            return;
                    }
                }
                if (menuId == newFileMenuId) {
                    // Example: item 1 passes the fixed html name; item 0 passes null.
                    app.newFile(newFileNames[item], panelController.active);
                    return;
                }
                if (menuId == newConnMenuId) {
                    // Item 0 starts a new connection and item n loads saved connection n-1.
                    loadConnectionForm(item);
                    Display.getDisplay(this).setCurrent(getConnectForm());
                }
            }
        }
    }

    /**
     * The custom application property wins; the default one is read only when the custom one is
     * absent, and null comes back when neither is set.
     */
    public String getEncodingProperty() {
        String encoding = getAppProperty("Moby-Encoding-Custom");
        if (encoding == null) {
            encoding = getAppProperty("MobyEncodingDefault");
        }
        return encoding;
    }

    public void progressBarCancel() {
        // Passes the same progress view that getProgressView handed out, retargeted to the screen
        // now showing.
        app.cancel(prepareProgressView());
    }

    private ac prepareProgressView() {
        // The editor screen and the main screen each have their own bar; the one for the active
        // screen is used.
        bp bar = editorActive ? getEditorScreen().a_5 : getMainScreen().a_5;
        if (progressView == null) {
            progressView = new ac(bar);
        } else {
            progressView.a = bar;
        }
        return progressView;
    }

    private void readConnectionForm() {
        // Does nothing when no connection is being edited, for example after openConnection has
        // cleared it.
        if (editedConnection != null) {
            editedConnection.b = getNameField().getString();
            editedConnection.a = getServerField().getString();
            editedConnection.c = getUserField().getString();
            editedConnection.d = getPasswordField().getString();
            try {
                // Example: "70000" fails the 65535 test and an empty field fails to parse; in both
                // cases the previous port is kept.
                int port = Integer.parseInt(getPortField().getString());
                if (port <= 65535) {
                    editedConnection.port = port;
                }
            } catch (NumberFormatException e) {}
            editedConnection.a_2 = getAnonymousChoice().isSelected(0);
            editedConnection.b_2 = getConnModeChoice().isSelected(0);
            editedConnection.c_2 = getConnModeChoice().isSelected(1);
            editedConnection.d_2 = getConnModeChoice().isSelected(2);
            editedConnection.e = getConnModeChoice().isSelected(3);
            editedConnection.b_3 = getFtpModeChoice().getSelectedIndex();
        }
    }

    public void itemStateChanged(Item item) {
        boolean adjustMode = Platform.hasSecureSockets();
        // Fires only when item 1 of the connection-mode choice differs from secureFlag, so other
        // changes on the form do nothing here.
        if (item == connModeChoice && getConnModeChoice().isSelected(1) != secureFlag) {
            secureFlag = !secureFlag;
            // Item 3 is forced to follow item 1 whenever FTPS is switched.
            getConnModeChoice().setSelectedIndex(3, secureFlag);
            // While Platform.hasSecureSockets() holds, turning FTPS on forces FTP mode 2 and turning
            // it off restores the global default ay.i_2.
            if (secureFlag && adjustMode) {
                getFtpModeChoice().setSelectedIndex(2, true);
            } else if (!secureFlag && adjustMode) {
                getFtpModeChoice().setSelectedIndex(ay.i_2, true);
            }
            // переключение стандартного порта FTP / FTPS
            if (secureFlag && getPortField().getString().compareTo("21") == 0) {
                getPortField().setString("990");
                return;
            }
            if (!secureFlag && getPortField().getString().compareTo("990") == 0) {
                getPortField().setString("21");
            }
        }
    }

    private void openConnection() {
        // The form is read first, and editedConnection is cleared afterwards so a later save or
        // delete has nothing to act on.
        readConnectionForm();
        app.connect(editedConnection, panelController.active);
        editedConnection = null;
    }

    private void applySettings(boolean cancel) {
        // The main screen is shown before any error alert that parsing may raise, so that alert
        // appears over the main screen.
        Display.getDisplay(this).setCurrent(getMainScreen());
        if (!cancel) {
            ay settings = app.a_2;
            boolean landscape = getSettingsChoice().isSelected(0);
            // The main screen is told only when landscape really changes.
            if (landscape != settings.f_2) {
                settings.f_2 = landscape;
                getMainScreen().a(landscape);
            }
            settings.c = getSettingsChoice().isSelected(1);
            settings.b_2 = getSettingsChoice().isSelected(2);
            settings.a_7 = getAnonPwdField().getString();
            // A static field, so the new default FTP mode applies to every later new connection,
            // as loadConnectionForm copies it.
            ay.i_2 = getDefaultFtpModeChoice().getSelectedIndex();
            try {
                // The field allows at most two digits, so the value stays within 99 and fits the
                // byte cast. If parsing fails, including on an empty field, the flags and password
                // above are already written into settings, but app.saveSettings(settings) is skipped.
                settings.a_3 = (byte) Integer.parseInt(getCacheSizeField().getString());
                app.saveSettings(settings);
            } catch (NumberFormatException e) {
                showError("Not an allowed number");
            }
        }
        // Dropping every item and the form makes the next visit rebuild them, and loadSettingsForm
        // then fills them from the stored settings.
        cacheSizeField = null;
        settingsChoice = null;
        anonPwdField = null;
        settingsHintItem = null;
        defaultFtpModeChoice = null;
        settingsForm = null;
    }

    private void applyTextEdit(boolean cancel) {
        Display.getDisplay(this).setCurrent(getMainScreen());
        if (!cancel) {
            boolean landscape = getLandscapeChoice().isSelected(0);
            // Reads the text of the selected encoding, which loadTextEditForm selected when
            // filling the list.
            String encoding = getEncodingChoice().getString(getEncodingChoice().getSelectedIndex());
            try {
                // Kilobytes, matching the field label; an empty or bad field shows an error and
                // nothing is applied.
                int maxSize = Integer.parseInt(getMaxFileSizeField().getString());
                app.setEditorSettings(landscape, encoding, maxSize);
            } catch (NumberFormatException e) {
                showError("Not an allowed number");
            }
        }
        // The form and its items are dropped so the next visit starts with an empty encoding list
        // again.
        maxFileSizeField = null;
        encodingChoice = null;
        landscapeChoice = null;
        textEditForm = null;
    }

    private void applyProperties(boolean cancel) {
        if (!cancel) {
            // Each flag is written only when the checkbox differs from the entry, from flag 2 down
            // to flag 0.
            if (editedEntry.a((byte) 2) != getPropertiesChoice().isSelected(2)) {
                editedEntry.a((byte) 2, getPropertiesChoice().isSelected(2));
            }
            if (editedEntry.a((byte) 1) != getPropertiesChoice().isSelected(1)) {
                editedEntry.a((byte) 1, getPropertiesChoice().isSelected(1));
            }
            if (editedEntry.a((byte) 0) != getPropertiesChoice().isSelected(0)) {
                editedEntry.a((byte) 0, getPropertiesChoice().isSelected(0));
            }
            // Runs after every OK, even when no flag changed.
            app.writeFlags(editedEntry, panelController.active);
        }
        // Cleared on both OK and Back, so the properties form always needs showProperties to set
        // editedEntry again.
        propertiesChoice = null;
        propsText = null;
        propertiesForm = null;
        editedEntry = null;
        Display.getDisplay(this).setCurrent(getMainScreen());
    }

    private void archiveSelected(boolean pack) {
        // pack true and false come from the archive menu's items 0 and 1; an empty selection does
        // nothing.
        r[] selected = panels[panelController.active].a_2();
        if (selected != null && selected.length != 0) {
            app.archive(pack, selected, panelController.active);
        }
    }

    public void openFile() {
        // Does nothing when the active panel has no focused entry.
        if (panels[panelController.active].a() != null) {
            app.open(panels[panelController.active].a(), panelController.active);
        }
    }

    /**
     * skip true only records the file name; otherwise the buffer is loaded and the editor screen
     * shown.
     */
    public void showTextEditor(StringBuffer buffer, String fileName, boolean skip) throws bt {
        getTextEditor().a_2 = fileName;
        if (!skip) {
            getTextEditor().a(buffer);
            // The editor is attached to the screen only on the way in, not when a new buffer
            // replaces one already open.
            if (!editorActive) {
                getEditorScreen().a(getTextEditor());
                // a_5() is the same call the editor menu makes for item 5; it runs here when the
                // screen's b_2() does not match settings.d_2.
                if (getEditorScreen().b_2() != app.a_2.d_2) {
                    getEditorScreen().a_5();
                }
            }
            editorActive = true;
            Display.getDisplay(this).setCurrent(getEditorScreen());
            sleep(10L);
            System.gc();
        }
    }

    private void sleep(long millis) {
        // An interrupt only cuts the pause short; nothing else depends on it.
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    public void closeTextEditor() {
        editorActive = false;
        Display.getDisplay(this).setCurrent(getMainScreen());
        // Dropping both makes the next showTextEditor rebuild them from the current settings and
        // assign fresh editor menu ids.
        textEditor = null;
        editorScreen = null;
    }

    // пункт 0 - новое соединение, остальные - сохранённые
    private void loadConnectionForm(int index) {
        // Index 0 creates a blank connection; any other index loads saved connection index-1,
        // matching getConnectionNames.
        if (index == 0) {
            editedConnection = new av();
            // A new connection takes the global passive-mode setting and the static default FTP
            // mode.
            editedConnection.b_2 = app.a_2.b_2;
            editedConnection.b_3 = ay.i_2;
        } else {
            editedConnection = app.a_2.a(index - 1);
        }
        getNameField().setString(editedConnection.b);
        getServerField().setString(editedConnection.a);
        getUserField().setString(editedConnection.c);
        getPasswordField().setString(editedConnection.d);
        getPortField().setString(String.valueOf(editedConnection.port));
        getAnonymousChoice().setSelectedIndex(0, editedConnection.a_2);
        getNameField().setString(editedConnection.b);
        getConnModeChoice().setSelectedIndex(0, editedConnection.b_2);
        getConnModeChoice().setSelectedIndex(1, editedConnection.c_2);
        // Synced before any change event so itemStateChanged compares against the loaded FTPS
        // state.
        secureFlag = editedConnection.c_2;
        getConnModeChoice().setSelectedIndex(2, editedConnection.d_2);
        getConnModeChoice().setSelectedIndex(3, editedConnection.e);
        getFtpModeChoice().setSelectedIndex(editedConnection.b_3, true);
    }

    private void saveConnectionForm() {
        // The form is read into editedConnection first; the second argument to saveConnection is
        // false here and true in deleteConnection.
        readConnectionForm();
        if (editedConnection != null) {
            app.saveConnection(editedConnection, false);
        }
        // The menu is rebuilt so a new or renamed connection shows up at once.
        refreshConnectionMenu();
    }

    private void deleteConnection() {
        if (editedConnection != null) {
            app.saveConnection(editedConnection, true);
        }
        refreshConnectionMenu();
    }

    private String[] getConnectionNames() {
        ay settings = app.a_2;
        // Example: with two saved connections the array has three names, the new-connection label
        // followed by saved entries 0 and 1.
        String[] names = new String[settings.a_5 + 1];
        names[0] = "Новое соединение";
        for (int index = 1; index <= settings.a_5; index++) {
            names[index] = settings.a(index - 1).b;
        }
        return names;
    }

    private void refreshConnectionMenu() {
        String[] names = getConnectionNames();
        // A fresh node replaces the old one at item 1 of the connect menu; it uses the mainScreen
        // field directly, so getMainScreen must already have run.
        o connectionsNode = new o(names, mainScreen, this);
        connectMenuNode.a(connectionsNode, 1);
        newConnMenuId = connectionsNode.d;
    }

    private void loadSettingsForm() {
        ay settings = app.a_2;
        // The same index-to-setting mapping that applySettings writes back.
        getSettingsChoice().setSelectedIndex(0, settings.f_2);
        getSettingsChoice().setSelectedIndex(1, settings.c);
        getSettingsChoice().setSelectedIndex(2, settings.b_2);
        getAnonPwdField().setString(settings.a_7);
        getCacheSizeField().setString(String.valueOf(settings.a_3));
        // Selects the static default mode; EXCLUSIVE clears the previous pick.
        getDefaultFtpModeChoice().setSelectedIndex(ay.i_2, true);
    }

    private void loadTextEditForm() {
        String[] encodings = app.encodings();
        ay settings = app.a_2;
        int selectedIndex = 0;
        for (int index = 0; index < encodings.length; index++) {
            // append returns the new item's index, which is kept when it matches the stored
            // encoding; with no match item 0 is selected.
            int appended = getEncodingChoice().append(encodings[index], null);
            if (encodings[index].equals(settings.b_4)) {
                selectedIndex = appended;
            }
        }
        getEncodingChoice().setSelectedIndex(selectedIndex, true);
        getLandscapeChoice().setSelectedIndex(0, settings.e_2);
        // settings.h is shown divided by 1024, for example 65536 becomes "64".
        getMaxFileSizeField().setString(String.valueOf(app.a_2.h / 1024));
    }

    public void pauseApp() {}

    public void dispose() {
        // Ends the MIDlet without app.exit(), so it also works when app was never created.
        notifyDestroyed();
    }

    public void destroyApp(boolean unconditional) {
        // app is null when startup failed for lack of FileConnection.
        if (app != null) {
            app.exit();
        }
    }

    public void refreshFileSystem(int panel, r[] entries, String path) {
        // panel is the index 0 or 1 into panels.
        panels[panel].a(entries, path);
    }

    public void changeDir(String dir, z panel) {
        // The panel object is mapped to its index; anything other than panels[0] is treated as
        // panel 1.
        if (panel == panels[0]) {
            app.changeDir(0, dir, false);
            return;
        }
        app.changeDir(1, dir, false);
    }

    public void cdParentDir(z panel) {
        if (panel == panels[0]) {
            app.toParent(0);
            return;
        }
        app.toParent(1);
    }

    public final void deleteSelected() {
        // Nothing happens on a null or empty selection.
        r[] selected = panels[panelController.active].a_2();
        if (selected != null && selected.length != 0) {
            app.delete(selected, panelController.active);
        }
    }

    public void showError(String message, boolean fatal) {
        // Stored for commandAction, which reads it when the alert's OK is pressed.
        this.fatalError = fatal;
        getErrorAlert().setString(message);
        // queued, so a setCurrent made just before does not overtake it
        Display.getDisplay(this).setCurrent(getErrorAlert());
    }

    public void showError(String message) {
        showError(message, false);
    }

    public void showInfo(String title, String text) {
        // Title and text change on the one shared info form, so a new call replaces whatever it
        // showed.
        getInfoForm().setTitle(title);
        getInfoText().setText(text);
        Display.getDisplay(this).setCurrent(getInfoForm());
    }

    public ac getProgressView(boolean cancellable) {
        // show(cancellable) runs on the same reused view that progressBarCancel later passes to
        // app.cancel.
        ac view = prepareProgressView();
        view.show(cancellable);
        return view;
    }

    // размер в читаемом виде с заданным числом знаков после точки
    private String formatSize(long size, int decimals) {
        // value is only used for the three larger units; bytes are printed from size itself.
        double value = size;
        String unit;
        // Example: 5000000 passes the second test, giving 5000000 / 1.024E06 = 4.8828125 Мб.
        if (size >= 1024000000L) {
            unit = " Гб";
            value = size / 1.024E09;
        } else if (size >= 1024000L) {
            unit = " Мб";
            value = size / 1.024E06;
        } else if (size >= 1024L) {
            unit = " Кб";
            value = size / 1024.0;
        } else {
            unit = " Байт";
        }
        String text;
        // Only the byte branch assigns this literal, and equal literals are one shared instance,
        // so the identity test picks out the byte case.
        if (unit != " Байт") {
            text = String.valueOf(value);
            int dot = text.indexOf('.');
            // Cuts after decimals digits without rounding: "4.8828125" with decimals 2 keeps dot+3
            // = 4 characters, "4.88"; "2.0" is shorter than that and stays as is.
            if (dot != -1 && dot + decimals + 1 < text.length()) {
                text = text.substring(0, dot + decimals + 1);
            }
        } else {
            text = String.valueOf(size);
        }
        return text + unit;
    }

    public void refreshFavorites(int panel) {}

    public void showProperties() {
        // Nothing is shown when no entry is focused.
        if (panels[panelController.active].a() == null) {
            return;
        }
        r entry = app.details(panels[panelController.active].a(), panelController.active);
        long available = app.freeSpace(panelController.active);
        // Stored for applyProperties; for entries with flag 5 the form is never shown, so it stays
        // set until the next edit.
        editedEntry = entry;
        StringBuffer text = new StringBuffer().append("Имя: ").append(entry.d).append("\nТип: ");
        if (entry.a()) {
            text.append("Каталог");
        } else {
            text.append("Файл");
        }
        text.append("\nДата: ").append(entry.date).append("\nРазмер: ").append(formatSize(entry.size, 2));
        // -1 from freeSpace is treated as unknown and the line is left out.
        if (available != -1L) {
            text.append("\nДоступно: ").append(formatSize(available, 2));
        }
        // Entries with flag 5 get owner, group and permission lines and a read-only info form
        // instead of the editable flags.
        if (entry.a((byte) 5)) {
            if (entry.owner.length() != 0) {
                text.append("\nВладелец: ").append(entry.owner);
            }
            if (entry.group.length() != 0) {
                text.append("\nГруппа: ").append(entry.group);
            }
            if (entry.a_3.length() != 0) {
                text.append("\nРазрешения: ").append(entry.a_3);
            }
            showInfo("Свойства", text.toString());
            return;
        }
        getPropsText().setText(text.toString());
        // Each checkbox starts at the entry's current flag, so applyProperties writes only what
        // the user changed.
        getPropertiesChoice().setSelectedIndex(2, entry.a((byte) 2));
        getPropertiesChoice().setSelectedIndex(1, entry.a((byte) 1));
        getPropertiesChoice().setSelectedIndex(0, entry.a((byte) 0));
        Display.getDisplay(this).setCurrent(getPropertiesForm());
    }

    public void showAbout(String text) {
        // Set before the form is shown so startApp and the OK handler see it.
        showingAbout = true;
        showInfo("О программе", text);
    }

    private void hideAbout() {
        showingAbout = false;
        // Runs after the previous screen is back, from the OK on the info form.
        app.aboutClosed();
    }

    public void showNagScreen(String text, long delay) {
        // OK is removed so the form cannot be closed during the delay, and the caller's thread is
        // held for delay milliseconds.
        getInfoForm().removeCommand(getOkCommand());
        showInfo("Незарегистрированный", text);
        sleep(delay);
        getInfoForm().addCommand(getOkCommand());
        showCurrentScreen();
    }

    private void cryptSelected(boolean encrypt) {
        r[] selected = panels[panelController.active].a_2();
        if (selected != null && selected.length != 0) {
            app.crypt(encrypt, selected, panelController.active);
        }
    }

    /**
     * result needs room for one entry, or two when repeat is true; the return value is true when
     * the user pressed Back.
     */
    public boolean getPassword(String title, String[] result, boolean repeat) {
        getPasswordForm().setTitle(title);
        getPasswordInputField().setString("");
        TextField repeatField = null;
        if (repeat) {
            // The repeat field is only on this call's form, because the form is dropped at the
            // end.
            repeatField = new TextField("Повтор Пароля", "", 120, TextField.PASSWORD);
            getPasswordForm().append(repeatField);
        }
        Display.getDisplay(this).setCurrent(getPasswordForm());
        System.gc();
        waitForInput();
        showCurrentScreen();
        // Fields are read after the wait, when commandAction has woken this thread.
        result[0] = getPasswordInputField().getString();
        if (repeat) {
            result[1] = repeatField.getString();
        }
        passwordInputField = null;
        passwordForm = null;
        return cancelled;
    }

    public boolean confirm(String text) {
        // Blocks like getInputText; returns true for OK and false for Back.
        getConfirmAlert().setString(text);
        Display.getDisplay(this).setCurrent(getConfirmAlert());
        waitForInput();
        showCurrentScreen();
        return confirmed;
    }

    /**
     * Blocks until OK or Back and returns the typed text, or null after Back.
     */
    public String getInputText(String title, String text, boolean numeric) {
        getInputBox().setString("");
        // Numeric requests get NUMERIC; text requests get sentence capitalisation.
        int constraints = numeric ? TextField.NUMERIC : TextField.INITIAL_CAPS_SENTENCE;
        // A box with other constraints is dropped so the constraints are set on a fresh one; the
        // box is emptied first so no old text meets the new constraints.
        if (getInputBox().getConstraints() != constraints) {
            inputBox = null;
            getInputBox().setConstraints(constraints);
        }
        getInputBox().setTitle(title);
        // setMaxSize returns the capacity the platform granted, which can be below 2500; text
        // longer than that makes setString throw.
        maxInputSize = getInputBox().setMaxSize(2500);
        getInputBox().setString(text);
        Display.getDisplay(this).setCurrent(getInputBox());
        System.gc();
        waitForInput();
        showCurrentScreen();
        String result;
        if (cancelled) {
            result = null;
        } else {
            result = getInputBox().getString();
        }
        // Dropped after each use, so the next request starts from a new box.
        inputBox = null;
        return result;
    }

    // блокирует вызывающий поток до ответа пользователя
    private void waitForInput() {
        // Parks the calling thread on its own monitor until notifyInput runs from commandAction.
        // It must not run on the thread that delivers commandAction, or the OK or Back that would
        // wake it could never be handled. An interrupt ends the wait early and leaves
        // waitingThread set. It is set under the lock, so a notify cannot slip in before the wait.
        try {
            synchronized (Thread.currentThread()) {
                waitingThread = Thread.currentThread();
                waitingThread.wait();
            }
            waitingThread = null;
        } catch (InterruptedException e) {
        }
    }

    /**
     * waitingThread is the monitor the thread parked in waitForInput waits on, so notify has to
     * hold that same lock. With no thread parked the press is dropped, and the prompt stays up.
     */
    private void notifyInput() {
        // Read once into a local so the null test and the lock use the same thread even if
        // waitForInput clears the field meanwhile.
        Thread thread = waitingThread;
        if (thread != null) {
            synchronized (thread) {
                thread.notify();
            }
        }
    }

    private void showCurrentScreen() {
        // Picks the editor screen while it is active, else the main screen; every form and alert
        // handler returns through here.
        if (editorActive) {
            Display.getDisplay(this).setCurrent(getEditorScreen());
            return;
        }
        Display.getDisplay(this).setCurrent(getMainScreen());
    }

    public void disposeTextEditor() {
        // Hands the editor screen's b_2() value to App, which decides how the editor closes.
        app.closeEditor(getEditorScreen().b_2());
    }

    public void findNextPrevious(boolean forward) {
        // true marks a repeat search; the editor menu's first search item calls app.find(false,
        // true) instead.
        app.find(true, forward);
    }

    public void findText(String text, boolean again, boolean forward) {
        // Passes the search text, repeat flag and direction straight to the editor.
        getTextEditor().a(text, again, forward);
    }
}
