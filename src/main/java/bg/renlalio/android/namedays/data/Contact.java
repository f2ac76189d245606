package bg.renlalio.android.namedays.data;

/*
 * Holds a contact's display name, phone number and email
 */
public class Contact{
	
	public String display_name;
	public String phone;
	public String email;
	
	/**
	 * Stores the three values as given, with no checks.
	 */
	public Contact(String display_name, String phone, String email){
		this.display_name = display_name;
		this.phone = phone;
		this.email = email;
	}
	
}
