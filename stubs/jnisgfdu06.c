/* placeholder */ typedef int placeholder;
